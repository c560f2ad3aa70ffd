/*
 * Property that also exposes a title as a String.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface TitleProperty extends Property
{
	public abstract String getTitle();

}
