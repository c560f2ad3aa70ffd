package org.dmfs.calendar;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.RecurrenceProperty;

/**
 * The values of an attendee as a {@link RecurrenceProperty}: the relationship ({@link #getDuration()}), the type ({@link #getInterval()}), the status (
 * {@link #getCount()}), the name ({@link #getFrequency()}) and the e-mail address ({@link #getUntil()}). Attendees are compatible by e-mail address.
 */
public abstract class AbstractAttendee implements RecurrenceProperty
{
	protected String name;
	protected String email;
	protected Integer relationship;
	protected Integer type;
	protected Integer status;

	/**
	 * The state of the attendee, returned by {@link #getLength()}.
	 */
	protected int state;


	protected AbstractAttendee(int state)
	{
		this.state = state;
	}


	@Override
	public Integer getDuration()
	{
		return relationship;
	}


	@Override
	public Integer getInterval()
	{
		return type;
	}


	@Override
	public Integer getCount()
	{
		return status;
	}


	@Override
	public String getFrequency()
	{
		return name;
	}


	@Override
	public String getUntil()
	{
		return email;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void parseFrom(Property attendee)
	{
		if (attendee instanceof RecurrenceProperty)
		{
			RecurrenceProperty other = (RecurrenceProperty) attendee;
			relationship = other.getDuration();
			type = other.getInterval();
			status = other.getCount();
			name = other.getFrequency();
			email = other.getUntil();
		}
	}


	@Override
	public boolean supports(int feature)
	{
		return false;
	}


	@Override
	public boolean isCompatibleWith(Property other)
	{
		return other instanceof RecurrenceProperty && email != null && email.equalsIgnoreCase(((RecurrenceProperty) other).getUntil());
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getRawValue()
	{
		return email == null ? null : "org.dmfs.sync.entities.calendar.SyncAttendee:" + email.toLowerCase();
	}


	@Override
	public int getLength()
	{
		return state;
	}
}
