package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.NameProperty;


/**
 * Adapter of the vCard property ORG, the organisation: name; unit. The interface names the organisation "first name" and the unit "last name".
 */
public final class OrganizationAdapter extends PropertyAdapter implements NameProperty
{
	public OrganizationAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public OrganizationAdapter(Property property)
	{
		super("ORG", property, components((NameProperty) property));
	}


	private static String[] components(NameProperty property)
	{
		return new String[] { nonNull(property.getFirstName()), nonNull(property.getLastName()) };
	}


	@Override
	public String getRawValue()
	{
		return getFirstName();
	}


	/**
	 * @return the name of the organisation.
	 */
	@Override
	public String getFirstName()
	{
		return component(0);
	}


	/**
	 * @return the organisational unit.
	 */
	@Override
	public String getLastName()
	{
		return component(1);
	}
}
