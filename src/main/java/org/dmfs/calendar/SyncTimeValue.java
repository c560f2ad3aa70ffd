package org.dmfs.calendar;

import android.text.TextUtils;
import android.text.format.Time;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.TimeProperty;

/**
 * A {@link Property} to hold one point in time (e.g. the start of an event) under a key.
 * 
 * @see Property
 */
public final class SyncTimeValue extends SyncValue implements TimeProperty
{

	public Time time;


	/**
	 * Create a new time property.
	 */
	public SyncTimeValue(String value, Time time)
	{
		super(value);
		this.time = time;
	}


	/**
	 * Create a new time property from the specified property.
	 * 
	 * @param entity
	 *            the property to build from.
	 */
	public SyncTimeValue(Property entity)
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
		Time other = ((TimeProperty) entity).getTime();
		if (time == null || other == null)
		{
			return time == other;
		}
		return time.allDay == other.allDay && time.toMillis(false) == other.toMillis(false) && TextUtils.equals(time.timezone, other.timezone);
	}


	@Override
	boolean hasType(Property entity)
	{
		return entity instanceof TimeProperty;
	}


	@Override
	void copyTypedValue(Property entity)
	{
		this.time = ((TimeProperty) entity).getTime();
	}


	@Override
	public Time getTime()
	{
		return time;
	}
}
