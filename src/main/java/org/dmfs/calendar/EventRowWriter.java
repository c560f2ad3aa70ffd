package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.dmfs.contacts.BatchOperations;

import external.android.provider.CalendarColumns;

/**
 * Writes the rows of one event in a table that refers to events by "event_id" into a {@link BatchOperations}. A row of an event that is inserted in
 * the same batch refers to it by a back reference.
 */
abstract class EventRowWriter
{
	private final Uri tableUri;
	private final long eventId;
	private final BatchOperations batch;
	private int backReference = -1;


	EventRowWriter(Uri tableUri, String accountName, String accountType, long eventId, BatchOperations batch)
	{
		this.tableUri = tableUri.buildUpon().appendQueryParameter(CalendarColumns.accountNameColumn, accountName)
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
	 * Insert a row with the given values, referring to the event by its id or by the back reference.
	 */
	final void insert(ContentValues values)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(tableUri).withValues(values);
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
	 * Update the row with the given row id.
	 */
	final void update(long rowId, ContentValues values)
	{
		batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(tableUri, rowId)).withValues(values).build());
	}


	/**
	 * Delete the row with the given row id.
	 */
	final void delete(long rowId)
	{
		batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(tableUri, rowId)).build());
	}
}
