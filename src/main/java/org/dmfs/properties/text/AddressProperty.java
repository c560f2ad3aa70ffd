package org.dmfs.properties.text;

import org.dmfs.properties.Property;

/**
 * Postal code, city and region, each read through its own getter.
 */
public interface AddressProperty extends Property
{

	/**
	 * @return the postalcode
	 */
	public abstract String getPostalCode();


	/**
	 * @return the city
	 */
	public abstract int getCity();


	/**
	 * @return the region
	 */
	public abstract String getRegion();

}
