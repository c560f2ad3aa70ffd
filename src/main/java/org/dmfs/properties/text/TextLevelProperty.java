/*
 * Property that pairs a text with an integer level and a language string.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface TextLevelProperty extends Property
{
	public abstract String getText();


	public abstract int getLevel();


	/**
	 * @return the language
	 */
	public abstract String getLanguage();


}
