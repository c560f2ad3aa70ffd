package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.EmailProperty;


/**
 * Adapter of the vCard property EMAIL (the e-mail address).
 */
public final class EmailAdapter extends PropertyAdapter implements EmailProperty
{
	public EmailAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public EmailAdapter(Property property)
	{
		super("EMAIL", property, ((EmailProperty) property).getEmail());
	}


	/**
	 * @return the e-mail address.
	 */
	@Override
	public String getEmail()
	{
		return component(0);
	}
}
