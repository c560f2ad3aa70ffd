package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.TitleProperty;


/**
 * Adapter of the vCard property TITLE (the job title).
 */
public final class TitleAdapter extends PropertyAdapter implements TitleProperty
{
	public TitleAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public TitleAdapter(Property property)
	{
		super("TITLE", property, ((TitleProperty) property).getTitle());
	}


	/**
	 * @return the job title.
	 */
	@Override
	public String getTitle()
	{
		return component(0);
	}
}
