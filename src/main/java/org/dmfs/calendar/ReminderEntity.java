package org.dmfs.calendar;

import android.database.Cursor;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.IntervalProperty;

/**
 * A reminder of an event in the calendar provider. {@link #getMinimum()} is the alarm action of iCalendar (-1 none, 0 default, 1 display, 2 e-mail),
 * {@link #getMaximum()} the minutes before the start.
 */
public final class ReminderEntity implements IntervalProperty
{
	/**
	 * The reminder method of the provider that stands for an alarm without action.
	 */
	private final static int METHOD_NONE = 4;

	/**
	 * The reminder has been removed.
	 */
	public boolean flagged = false;

	/**
	 * The reminder method of the provider.
	 */
	public int action;

	/**
	 * The reminder has been changed.
	 */
	public boolean modified = false;

	private int minutes;
	private long rowId = -1;

	/**
	 * 1 for a stored reminder, 6 for one that is still to be stored, 5 for the marker of an event without alarm.
	 */
	private int state;


	/**
	 * Create the marker of an event that has no alarm.
	 */
	public ReminderEntity()
	{
		action = METHOD_NONE;
		state = 5;
	}


	/**
	 * Create a reminder from a row of the reminders table.
	 */
	public ReminderEntity(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
		action = cursor.getInt(cursor.getColumnIndex("method"));
		state = 1;
	}


	/**
	 * Create a reminder from an alarm of the other side.
	 */
	public ReminderEntity(Property alarm)
	{
		parseFrom(alarm);
		state = 6;
	}


	public void markRemoved()
	{
		flagged = true;
	}


	/**
	 * Store the changes of this reminder with the given {@link EventBuilder}.
	 */
	public void setBuilder(EventBuilder builder)
	{
		if (flagged)
		{
			if (rowId != -1)
			{
				builder.deleteReminder(rowId);
			}
			rowId = -1;
		}
		else if (state == 6)
		{
			builder.insertReminder(minutes, action);
			state = 1;
		}
		else if (modified && rowId != -1)
		{
			builder.updateReminder(rowId, minutes, action);
		}
		modified = false;
	}


	@Override
	public int getMinimum()
	{
		return action == METHOD_NONE ? -1 : action;
	}


	@Override
	public int getMaximum()
	{
		return minutes;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void parseFrom(Property alarm)
	{
		if (alarm instanceof IntervalProperty)
		{
			int remoteAction = ((IntervalProperty) alarm).getMinimum();
			action = remoteAction == -1 ? METHOD_NONE : remoteAction;
			minutes = ((IntervalProperty) alarm).getMaximum();
			modified = true;
		}
	}


	@Override
	public boolean supports(int feature)
	{
		return feature == 0;
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		return isCompatibleWith(other);
	}


	@Override
	public boolean isCompatibleWith(Property other)
	{
		return other instanceof IntervalProperty && getRawValue().equals(other.getRawValue());
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getRawValue()
	{
		// the same key as the alarms of the server side use
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + getMinimum() + "x" + minutes;
	}


	@Override
	public int getLength()
	{
		return state;
	}


	@Override
	public boolean isValid()
	{
		return !modified && !flagged && state != 6;
	}
}
