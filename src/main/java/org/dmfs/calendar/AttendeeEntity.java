package org.dmfs.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.RecurrenceProperty;

/**
 * An attendee of an event in the calendar provider. As a {@link RecurrenceProperty} it gives the relationship ({@link #getDuration()}), the type (
 * {@link #getInterval()}), the status ({@link #getCount()}), the name ({@link #getFrequency()}) and the e-mail address ({@link #getUntil()}).
 */
public final class AttendeeEntity implements RecurrenceProperty
{
	private long rowId = -1;
	private String name;
	private String email;
	private Integer relationship;
	private Integer type;
	private Integer status;
	private boolean removed = false;
	private boolean modified = false;

	/**
	 * 1 for a stored attendee, 6 for one that is still to be stored.
	 */
	private int state;


	/**
	 * Create an attendee from a row of the attendees table.
	 */
	public AttendeeEntity(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("attendeeName"));
		email = cursor.getString(cursor.getColumnIndex("attendeeEmail"));
		relationship = integer(cursor, "attendeeRelationship");
		type = integer(cursor, "attendeeType");
		status = integer(cursor, "attendeeStatus");
		state = 1;
	}


	/**
	 * Create an attendee from an attendee of the other side.
	 */
	public AttendeeEntity(Property attendee)
	{
		parseFrom(attendee);
		state = 6;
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
			modified = true;
		}
	}


	@Override
	public boolean supports(int feature)
	{
		return false;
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


	@Override
	public boolean isValid()
	{
		return !modified && !removed && state != 6;
	}
}
