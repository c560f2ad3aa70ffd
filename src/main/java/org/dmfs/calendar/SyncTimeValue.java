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
public final class SyncTimeValue implements TimeProperty
{

	public boolean copied = false;
	public String value;
	public Time time;
	/**
	 * getLength() reports 5 for properties built from values and 6 for copies.
	 */
	int kind = 5;


	/**
	 * Create a new time property.
	 */
	public SyncTimeValue(String value, Time time)
	{
		this.value = value;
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
		Time other = ((TimeProperty) entity).getTime();
		if (time == null || other == null)
		{
			return time == other;
		}
		return time.allDay == other.allDay && time.toMillis(false) == other.toMillis(false) && TextUtils.equals(time.timezone, other.timezone);
	}


	@Override
	public boolean isCompatibleWith(Property entity)
	{
		return entity instanceof TimeProperty && value.equals(entity.getRawValue());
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
		if (entity instanceof TimeProperty)
		{
			this.time = ((TimeProperty) entity).getTime();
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
	public Time getTime()
	{
		return time;
	}
}
