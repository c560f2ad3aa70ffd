package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.UrlProperty;


/**
 * Adapter of the vCard property URL (the web site).
 */
public final class UrlAdapter extends PropertyAdapter implements UrlProperty
{
	public UrlAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public UrlAdapter(Property property)
	{
		super("URL", property, ((UrlProperty) property).getUrl());
	}


	/**
	 * @return the web site.
	 */
	@Override
	public String getUrl()
	{
		return component(0);
	}
}
