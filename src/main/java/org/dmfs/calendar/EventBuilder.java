package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;

import org.dmfs.contacts.BatchOperations;

import external.android.provider.CalendarColumns;
import external.android.provider.Reminders;

/**
 * Writes the reminder rows of one event into a {@link BatchOperations}. A reminder of an event that is inserted in the same batch refers to it by a
 * back reference.
 */
public final class EventBuilder
{
	private final Uri remindersUri;
	private final long eventId;
	private final BatchOperations batch;
	private int backReference = -1;


	EventBuilder(String accountName, String accountType, long eventId, BatchOperations batch, byte unused)
	{
		this.remindersUri = Reminders.remindersUri.buildUpon().appendQueryParameter(CalendarColumns.accountNameColumn, accountName)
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
	 * Insert a reminder.
	 */
	public void insertReminder(int minutes, int method)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(remindersUri);
		if (eventId != -1)
		{
			builder.withValue("event_id", eventId);
		}
		else
		{
			builder.withValueBackReference("event_id", backReference);
		}
		batch.add(builder.withValue("minutes", minutes).withValue("method", method).build());
	}


	/**
	 * Update the reminder with the given row id.
	 */
	public void updateReminder(long reminderId, int minutes, int method)
	{
		batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(remindersUri, reminderId)).withValue("minutes", minutes)
			.withValue("method", method).build());
	}


	/**
	 * Delete the reminder with the given row id.
	 */
	public void deleteReminder(long reminderId)
	{
		batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(remindersUri, reminderId)).build());
	}
}
