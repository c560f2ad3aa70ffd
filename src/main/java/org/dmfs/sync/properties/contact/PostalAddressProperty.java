package org.dmfs.sync.properties.contact;

import org.dmfs.properties.Property;


/**
 * A postal address of a contact; {@link org.dmfs.properties.Property#getName()} returns its type (e.g. "home").
 */
public interface PostalAddressProperty extends Property
{
	/**
	 * @return the post office box
	 */
	public abstract String getPoBox();

	/**
	 * @return the extended address
	 */
	public abstract String getNeighborhood();

	/**
	 * @return the street
	 */
	public abstract String getStreet();

	/**
	 * @return the city
	 */
	public abstract String getCity();

	/**
	 * @return the region
	 */
	public abstract String getRegion();

	/**
	 * @return the postal code
	 */
	public abstract String getPostcode();

	/**
	 * @return the country
	 */
	public abstract String getCountry();
}
