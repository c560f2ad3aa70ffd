package org.dmfs.xml.android.resources;

import org.dmfs.lookup.Resolver;

import android.content.res.Resources;


/**
 * Resolves resource references in attribute values, as compiled XML resources give them (<code>@2131034112</code> or
 * <code>@0x7f050000</code>): string, integer and boolean resources give their value, all other resources their id. Other values
 * are returned as they are.
 */
public final class ResourceResolver implements Resolver
{
	private final Resources mResources;


	public ResourceResolver(Resources resources)
	{
		mResources = resources;
	}


	@Override
	public String resolve(String value)
	{
		if (value == null || !value.startsWith("@") || value.length() < 2)
		{
			return value;
		}
		int id;
		try
		{
			id = value.startsWith("@0x") ? (int) Long.parseLong(value.substring(3), 16) : Integer.parseInt(value.substring(1));
		}
		catch (NumberFormatException e)
		{
			return value;
		}
		String type;
		try
		{
			type = mResources.getResourceTypeName(id);
		}
		catch (Resources.NotFoundException e)
		{
			return value;
		}
		if ("string".equals(type))
		{
			return mResources.getString(id);
		}
		if ("integer".equals(type))
		{
			return String.valueOf(mResources.getInteger(id));
		}
		if ("bool".equals(type))
		{
			return String.valueOf(mResources.getBoolean(id));
		}
		return String.valueOf(id);
	}
}
