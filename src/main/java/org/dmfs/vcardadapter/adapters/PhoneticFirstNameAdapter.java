package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.sync.properties.contact.PhoneticFirstNameProperty;


/**
 * Adapter of the vCard property X-PHONETIC-FIRST-NAME (the phonetic first name).
 */
public final class PhoneticFirstNameAdapter extends PropertyAdapter implements PhoneticFirstNameProperty
{
	public PhoneticFirstNameAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public PhoneticFirstNameAdapter(Property property)
	{
		super("X-PHONETIC-FIRST-NAME", property, ((PhoneticFirstNameProperty) property).getPhoneticFirstName());
	}


	/**
	 * @return the phonetic first name.
	 */
	@Override
	public String getPhoneticFirstName()
	{
		return component(0);
	}
}
