package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.dmfs.contacts.BatchOperations;

import external.android.provider.Attendees;
import external.android.provider.CalendarColumns;

/**
 * Writes the attendee rows of one event into a {@link BatchOperations}. An attendee of an event that is inserted in the same batch refers to it by a
 * back reference.
 */
public final class EventEditor
{
	private final Uri attendeesUri;
	private final long eventId;
	private final BatchOperations batch;
	private int backReference = -1;


	EventEditor(String accountName, String accountType, long eventId, BatchOperations batch, byte unused)
	{
		this.attendeesUri = Attendees.attendeesUri.buildUpon().appendQueryParameter(CalendarColumns.accountNameColumn, accountName)
			.appendQueryParameter(CalendarColumns.accountTypeColumn, accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
		this.eventId = eventId;
		this.batch = batch;
	}


	/**
	 * Set the index of the operation in the batch that inserts the event.
	 */
	public void setBackReference(int backReference)
	{
		this.backReference = backReference;
	}


	/**
	 * Insert an attendee with the given values.
	 */
	public void insertAttendee(ContentValues values)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(attendeesUri).withValues(values);
		if (eventId != -1)
		{
			builder.withValue("event_id", eventId);
		}
		else
		{
			builder.withValueBackReference("event_id", backReference);
		}
		batch.add(builder.build());
	}


	/**
	 * Update the attendee with the given row id.
	 */
	public void updateAttendee(long attendeeId, ContentValues values)
	{
		batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(attendeesUri, attendeeId)).withValues(values).build());
	}


	/**
	 * Delete the attendee with the given row id.
	 */
	public void deleteAttendee(long attendeeId)
	{
		batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(attendeesUri, attendeeId)).build());
	}
}
