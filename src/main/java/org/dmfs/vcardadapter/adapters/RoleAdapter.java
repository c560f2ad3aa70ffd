package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.RoleProperty;


/**
 * Adapter of the vCard property ROLE (the role in the organisation).
 */
public final class RoleAdapter extends PropertyAdapter implements RoleProperty
{
	public RoleAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public RoleAdapter(Property property)
	{
		super("ROLE", property, ((RoleProperty) property).getJobRole());
	}


	/**
	 * @return the role in the organisation.
	 */
	@Override
	public String getJobRole()
	{
		return component(0);
	}
}
