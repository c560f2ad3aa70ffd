package org.dmfs.properties.text;

import org.dmfs.properties.Property;

/**
 * Zone name and abbreviation as strings, with an int offset.
 */
public interface TimezoneProperty extends Property
{

	/**
	 * @return the timezone
	 */
	public abstract String getTimezone();


	/**
	 * @return the offset
	 */
	public abstract int getOffset();


	/**
	 * @return the abbreviation
	 */
	public abstract String getAbbreviation();


}
