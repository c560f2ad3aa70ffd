package org.dmfs.properties.text;

import org.dmfs.properties.Property;

/**
 * The street lines come back together in one String.
 */
public interface StreetProperty extends Property
{
	/**
	 * @return the street lines
	 */
	public abstract String getStreet();


}
