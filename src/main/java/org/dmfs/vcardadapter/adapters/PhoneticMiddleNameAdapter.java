package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.StreetProperty;


/**
 * Adapter of the vCard property X-PHONETIC-MIDDLE-NAME (the phonetic middle name).
 */
public final class PhoneticMiddleNameAdapter extends PropertyAdapter implements StreetProperty
{
	public PhoneticMiddleNameAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public PhoneticMiddleNameAdapter(Property property)
	{
		super("X-PHONETIC-MIDDLE-NAME", property, ((StreetProperty) property).getStreet());
	}


	/**
	 * @return the phonetic middle name.
	 */
	@Override
	public String getStreet()
	{
		return component(0);
	}
}
