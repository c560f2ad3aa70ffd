package org.dmfs.calendar;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AllDayProperty;

/**
 * A {@link Property} to hold one boolean flag (e.g. all-day) under a key.
 * 
 * @see Property
 */
public final class SyncBoolValue implements AllDayProperty
{

	public boolean copied = false;
	public String value;
	public boolean flag;
	/**
	 * getLength() reports 5 for properties built from values and 6 for copies.
	 */
	int kind = 5;


	/**
	 * Create a new flag property.
	 */
	public SyncBoolValue(String value, boolean flag)
	{
		this.value = value;
		this.flag = flag;
	}


	/**
	 * Create a new flag property from the specified property.
	 * 
	 * @param entity
	 *            the property to build from.
	 */
	public SyncBoolValue(Property entity)
	{
		parseFrom(entity);
		kind = 6;
	}


	@Override
	public boolean isEqualTo(Property entity)
	{
		return isCompatibleWith(entity) && flag == ((AllDayProperty) entity).isAllDay();
	}


	@Override
	public boolean isCompatibleWith(Property entity)
	{
		return entity instanceof AllDayProperty && value.equals(entity.getRawValue());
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
		if (entity instanceof AllDayProperty)
		{
			this.flag = ((AllDayProperty) entity).isAllDay();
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
	public boolean isAllDay()
	{
		return flag;
	}
}
