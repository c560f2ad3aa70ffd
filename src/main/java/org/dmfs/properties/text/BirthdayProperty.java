package org.dmfs.properties.text;

import org.dmfs.properties.Property;

/**
 * The birthday is returned as a String rather than a Date.
 */
public interface BirthdayProperty extends Property
{
	/**
	 * @return the birth date
	 */
	public abstract String getBirthday();

}
