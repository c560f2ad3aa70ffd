/*
 * Property that also exposes its identifier string through getUid.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface UidProperty extends Property
{
	public abstract String getUid();

}
