package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.PhoneProperty;


/**
 * Adapter of the vCard property X-PHONETIC-LAST-NAME (the phonetic last name).
 */
public final class PhoneticLastNameAdapter extends PropertyAdapter implements PhoneProperty
{
	public PhoneticLastNameAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public PhoneticLastNameAdapter(Property property)
	{
		super("X-PHONETIC-LAST-NAME", property, ((PhoneProperty) property).getPhone());
	}


	/**
	 * @return the phonetic last name.
	 */
	@Override
	public String getPhone()
	{
		return component(0);
	}
}
