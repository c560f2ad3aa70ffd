package org.dmfs.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.RecurrenceProperty;

/**
 * An attendee of an event in the calendar provider. As a {@link RecurrenceProperty} it gives the relationship ({@link #getDuration()}), the type (
 * {@link #getInterval()}), the status ({@link #getCount()}), the name ({@link #getFrequency()}) and the e-mail address ({@link #getUntil()}). Its state
 * ({@link #getLength()}) is 1 for a stored attendee, 6 for one that is still to be stored.
 */
public final class AttendeeEntity extends AbstractAttendee
{
	private long rowId = -1;
	private boolean removed = false;
	private boolean modified = false;


	/**
	 * Create an attendee from a row of the attendees table.
	 */
	public AttendeeEntity(Cursor cursor)
	{
		super(1);
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("attendeeName"));
		email = cursor.getString(cursor.getColumnIndex("attendeeEmail"));
		relationship = integer(cursor, "attendeeRelationship");
		type = integer(cursor, "attendeeType");
		status = integer(cursor, "attendeeStatus");
	}


	/**
	 * Create an attendee from an attendee of the other side.
	 */
	public AttendeeEntity(Property attendee)
	{
		super(6);
		parseFrom(attendee);
	}


	private static Integer integer(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndex(column);
		return cursor.isNull(index) ? null : cursor.getInt(index);
	}


	/**
	 * Returns whether this attendee has neither name nor e-mail address.
	 */
	public boolean isEmpty()
	{
		return TextUtils.isEmpty(name) && TextUtils.isEmpty(email);
	}


	/**
	 * Returns the e-mail address of the attendee.
	 */
	public String getRole()
	{
		return email;
	}


	public void markRemoved()
	{
		removed = true;
	}


	/**
	 * Store the changes of this attendee with the given {@link EventEditor}.
	 */
	public void setEditor(EventEditor editor)
	{
		if (removed)
		{
			if (rowId != -1)
			{
				editor.deleteAttendee(rowId);
			}
			rowId = -1;
		}
		else if (state == 6)
		{
			editor.insertAttendee(values());
			state = 1;
		}
		else if (modified && rowId != -1)
		{
			editor.updateAttendee(rowId, values());
		}
		modified = false;
	}


	private ContentValues values()
	{
		ContentValues values = new ContentValues();
		values.put("attendeeName", name);
		values.put("attendeeEmail", email);
		values.put("attendeeRelationship", relationship);
		values.put("attendeeType", type);
		values.put("attendeeStatus", status);
		return values;
	}


	@Override
	public void parseFrom(Property attendee)
	{
		super.parseFrom(attendee);
		if (attendee instanceof RecurrenceProperty)
		{
			modified = true;
		}
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		if (!isCompatibleWith(other))
		{
			return false;
		}
		RecurrenceProperty attendee = (RecurrenceProperty) other;
		return TextUtils.equals(name, attendee.getFrequency()) && equal(relationship, attendee.getDuration()) && equal(type, attendee.getInterval())
			&& equal(status, attendee.getCount());
	}


	private static boolean equal(Integer a, Integer b)
	{
		return a == null ? b == null : a.equals(b);
	}


	@Override
	public boolean isValid()
	{
		return !modified && !removed && state != 6;
	}
}
