package org.dmfs.calendar;

import android.text.format.Time;

import java.util.List;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.ListProperty;

/**
 * A {@link Property} to hold a list of {@link Time}s (e.g. the exception dates of an event) under a key.
 * 
 * @see Property
 */
public final class SyncTimeListValue extends SyncValue implements ListProperty
{

	public List list;


	/**
	 * Create a new time list property.
	 */
	public SyncTimeListValue(String value, List list)
	{
		super(value);
		this.list = list;
	}


	/**
	 * Create a new time list property from the specified property.
	 * 
	 * @param entity
	 *            the property to build from.
	 */
	public SyncTimeListValue(Property entity)
	{
		super(entity);
	}


	@Override
	public boolean isEqualTo(Property entity)
	{
		if (!isCompatibleWith(entity))
		{
			return false;
		}
		List other = ((ListProperty) entity).getItems();
		int size = list == null ? 0 : list.size();
		if (size != (other == null ? 0 : other.size()))
		{
			return false;
		}
		for (int i = 0; i < size; ++i)
		{
			if (((Time) list.get(i)).toMillis(false) != ((Time) other.get(i)).toMillis(false))
			{
				return false;
			}
		}
		return true;
	}


	@Override
	boolean hasType(Property entity)
	{
		return entity instanceof ListProperty;
	}


	@Override
	void copyTypedValue(Property entity)
	{
		this.list = ((ListProperty) entity).getItems();
	}


	@Override
	public List getItems()
	{
		return list;
	}
}
