/*
 * Property that also exposes its content through getTextValue as a String.
 */
package org.dmfs.properties.typed;

import org.dmfs.properties.Property;

public interface TextValueProperty extends Property
{
	public abstract String getTextValue();

}
