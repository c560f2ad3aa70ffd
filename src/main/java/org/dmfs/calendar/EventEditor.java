package org.dmfs.calendar;

import android.content.ContentValues;

import org.dmfs.contacts.BatchOperations;

import external.android.provider.Attendees;

/**
 * Writes the attendee rows of one event into a {@link BatchOperations}. An attendee of an event that is inserted in the same batch refers to it by a
 * back reference.
 */
public final class EventEditor extends EventRowWriter
{
	EventEditor(String accountName, String accountType, long eventId, BatchOperations batch, byte unused)
	{
		super(Attendees.attendeesUri, accountName, accountType, eventId, batch);
	}


	/**
	 * Insert an attendee with the given values.
	 */
	public void insertAttendee(ContentValues values)
	{
		insert(values);
	}


	/**
	 * Update the attendee with the given row id.
	 */
	public void updateAttendee(long attendeeId, ContentValues values)
	{
		update(attendeeId, values);
	}


	/**
	 * Delete the attendee with the given row id.
	 */
	public void deleteAttendee(long attendeeId)
	{
		delete(attendeeId);
	}
}
