/*
 * Property that also exposes its note text as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface NoteProperty extends Property
{
	public abstract String getNote();

}
