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
public final class SyncTimeListValue implements ListProperty
{

	public boolean copied = false;
	public String value;
	public List list;
	/**
	 * getLength() reports 5 for properties built from values and 6 for copies.
	 */
	int kind = 5;


	/**
	 * Create a new time list property.
	 */
	public SyncTimeListValue(String value, List list)
	{
		this.value = value;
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
		parseFrom(entity);
		kind = 6;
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
	public boolean isCompatibleWith(Property entity)
	{
		return entity instanceof ListProperty && value.equals(entity.getRawValue());
	}


	@Override
	public boolean isValid()
	{
		return !copied;
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void parseFrom(Property entity)
	{
		if (entity instanceof ListProperty)
		{
			this.list = ((ListProperty) entity).getItems();
			this.value = entity.getRawValue();
			copied = true;
		}
	}


	@Override
	public boolean supports(int fieldId)
	{
		return false;
	}


	@Override
	public int getLength()
	{
		return kind;
	}


	@Override
	public String getRawValue()
	{
		return value;
	}


	@Override
	public List getItems()
	{
		return list;
	}
}
