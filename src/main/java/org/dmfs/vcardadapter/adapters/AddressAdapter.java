package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.sync.properties.contact.PostalAddressProperty;


/**
 * Adapter of the vCard property ADR, a postal address: post office box; extended address; street; city; region; postal code; country.
 */
public final class AddressAdapter extends PropertyAdapter implements PostalAddressProperty
{
	public AddressAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public AddressAdapter(Property property)
	{
		super("ADR", property, components((PostalAddressProperty) property));
	}


	private static String[] components(PostalAddressProperty property)
	{
		return new String[] { nonNull(property.getPoBox()), nonNull(property.getNeighborhood()), nonNull(property.getStreet()), nonNull(property.getCity()), nonNull(property.getRegion()), nonNull(property.getPostcode()), nonNull(property.getCountry()) };
	}


	@Override
	public String getRawValue()
	{
		return getPoBox();
	}


	/**
	 * @return the post office box.
	 */
	@Override
	public String getPoBox()
	{
		return component(0);
	}


	/**
	 * @return the extended address.
	 */
	@Override
	public String getNeighborhood()
	{
		return component(1);
	}


	/**
	 * @return the street.
	 */
	@Override
	public String getStreet()
	{
		return component(2);
	}


	/**
	 * @return the city.
	 */
	@Override
	public String getCity()
	{
		return component(3);
	}


	/**
	 * @return the region.
	 */
	@Override
	public String getRegion()
	{
		return component(4);
	}


	/**
	 * @return the postal code.
	 */
	@Override
	public String getPostcode()
	{
		return component(5);
	}


	/**
	 * @return the country.
	 */
	@Override
	public String getCountry()
	{
		return component(6);
	}
}
