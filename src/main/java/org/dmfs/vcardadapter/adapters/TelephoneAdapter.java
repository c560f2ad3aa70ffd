package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.AddressProperty;


/**
 * Adapter of the vCard properties TEL and X-MS-TEL (a phone number). The interface names the number "postal code", whether it is the preferred number
 * "city" and its type "region".
 */
public final class TelephoneAdapter extends PropertyAdapter implements AddressProperty
{
	private final int preferred;


	public TelephoneAdapter(MimeDirEntity entity)
	{
		super(entity);
		String type = ((MimeDirProperty) entity).getParameter("TYPE");
		preferred = "pref".equalsIgnoreCase(type) || ((MimeDirProperty) entity).getParameter("PREF") != null ? 1 : 0;
	}


	public TelephoneAdapter(Property property)
	{
		super("TEL", ((AddressProperty) property).getRegion(), ((AddressProperty) property).getPostalCode());
		preferred = ((AddressProperty) property).getCity();
	}


	/**
	 * @return the phone number.
	 */
	@Override
	public String getPostalCode()
	{
		return component(0);
	}


	/**
	 * @return 1 for the preferred number, else 0.
	 */
	@Override
	public int getCity()
	{
		return preferred;
	}


	/**
	 * @return the type of the number, e.g. "cell".
	 */
	@Override
	public String getRegion()
	{
		return getName();
	}


	@Override
	protected void writeParameters(MimeDirProperty newEntity)
	{
		if (preferred == 1)
		{
			newEntity.setParameter("PREF", "1");
		}
	}
}
