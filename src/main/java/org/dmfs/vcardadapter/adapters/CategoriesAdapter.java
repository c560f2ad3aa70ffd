package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.UidProperty;


/**
 * Adapter of the vCard property CATEGORIES (the category, i.e. the title of a contact group).
 */
public final class CategoriesAdapter extends PropertyAdapter implements UidProperty
{
	public CategoriesAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public CategoriesAdapter(Property property)
	{
		super("CATEGORIES", property, ((UidProperty) property).getUid());
	}


	/**
	 * @return the category, i.e. the title of a contact group.
	 */
	@Override
	public String getUid()
	{
		return component(0);
	}
}
