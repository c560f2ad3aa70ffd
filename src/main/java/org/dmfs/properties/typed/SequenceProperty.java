/*
 * Property that also exposes an integer sequence number.
 */
package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

public interface SequenceProperty extends Property
{
	public abstract int getSequence();

}
