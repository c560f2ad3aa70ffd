package org.dmfs.calendar;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AllDayProperty;

/**
 * A {@link Property} to hold one boolean flag (e.g. all-day) under a key.
 * 
 * @see Property
 */
public final class SyncBoolValue extends SyncValue implements AllDayProperty
{

	public boolean flag;


	/**
	 * Create a new flag property.
	 */
	public SyncBoolValue(String value, boolean flag)
	{
		super(value);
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
		super(entity);
	}


	@Override
	public boolean isEqualTo(Property entity)
	{
		return isCompatibleWith(entity) && flag == ((AllDayProperty) entity).isAllDay();
	}


	@Override
	boolean hasType(Property entity)
	{
		return entity instanceof AllDayProperty;
	}


	@Override
	void copyTypedValue(Property entity)
	{
		this.flag = ((AllDayProperty) entity).isAllDay();
	}


	@Override
	public boolean isAllDay()
	{
		return flag;
	}
}
