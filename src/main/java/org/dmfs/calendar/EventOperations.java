package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;

import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log2;

import external.android.provider.Events;
import external.android.provider.ExtendedProperties;
import external.android.provider.CalendarConfig;
import external.android.provider.CalendarColumns;

/**
 * Class to create a batch operation for an event.
 */
public final class EventOperations
{
	/**
	 * Each instance tracks one event: by its row id (eventId), by the batch index of its committed
	 * operation (backReference), or by its sync id. A value of -1 marks either of the first two as
	 * unset.
	 */
	private final String accountName;
	private final String accountType;

	protected final BatchOperations batch;
	private final long calendarId;
	private final Uri eventUri;
	private final Uri extendedPropertyUri;

	private ContentProviderOperation.Builder builder;

	private int backReference = -1;
	private final long eventId;
	private String syncId = null;


	protected EventOperations(String accountName, String accountType, long eventId, long calendarId, BatchOperations batch)
	{
		this.batch = batch;
		this.accountName = accountName;
		this.accountType = accountType;
		// With caller_is_syncadapter the provider takes writes to sync columns such as DIRTY as
		// coming from the sync adapter of the given account.
		this.eventUri = Events.eventsUri.buildUpon()
			.appendQueryParameter(CalendarColumns.accountNameColumn, this.accountName).appendQueryParameter(CalendarColumns.accountTypeColumn, this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		this.extendedPropertyUri = ExtendedProperties.extendedPropertiesUri.buildUpon()
			.appendQueryParameter(CalendarColumns.accountNameColumn, this.accountName).appendQueryParameter(CalendarColumns.accountTypeColumn, this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		this.calendarId = calendarId;
		this.eventId = eventId;
	}


	public EventOperations(String accountName, String accountType, String syncId, long calendarId, BatchOperations batch)
	{
		// With -1 no row id is known, so updateEvent falls back to matching by sync id until an
		// operation has been committed.
		this(accountName, accountType, -1, calendarId, batch);
		this.syncId = syncId;
	}


	private Uri getExtendedPropertyUri(long attachmentId)
	{
		return ContentUris.withAppendedId(extendedPropertyUri, attachmentId);
	}


	/**
	 * insert an extended property (e.g. attachment). In order to enable back reference, this attachment would have to be in the same {@link BatchOperations}
	 * as the event.
	 */
	public final long addExtendedProperty(String name, String value)
	{
		// event_id comes from the row id if one is known, otherwise from the result of the
		// committed event operation. With neither, the row is inserted without event_id, so for a
		// new event call this after commit().
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(extendedPropertyUri);
		if (eventId != -1)
		{
			builder.withValue("event_id", eventId);
		}
		else if (backReference != -1)
		{
			builder.withValueBackReference("event_id", backReference);
		}
		builder.withValue("name", name);
		builder.withValue("value", value);

		batch.add(builder.build());

		return -1;
	}


	/**
	 * Delete the event.
	 * 
	 * @throws IOException
	 *             If there is no event to delete.
	 */
	public final ContentProviderOperation.Builder deleteEvent() throws IOException
	{
		Log2.verbose("org.dmfs.calendar.EventEditor", "removing event from db " + eventId);
		builder = ContentProviderOperation.newDelete(eventUri).withYieldAllowed(true);

		if (eventId != -1)
		{
			builder.withSelection("_id=?", new String[] { String.valueOf(eventId) });
		}
		else if (backReference != -1)
		{
			// Selection argument 0 is only a placeholder. The provider replaces it with the id
			// from the result at backReference, so this works only inside the same batch.
			builder.withSelection("_id=?", new String[] { "-1" }).withSelectionBackReference(0, backReference);
		}
		else
		{
			throw new IOException("No contact to update set!");
		}
		return builder;
	}


	/**
	 * Start the creation of a new event.
	 * 
	 * @throws IOException
	 *             If the event has already been created.
	 */
	public final ContentProviderOperation.Builder insertEvent(String id, String data, boolean useOriginalSyncId) throws IOException
	{
		// An instance can insert its event only once. A row id or a back reference means the event
		// already exists.
		if (eventId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}
		builder = ContentProviderOperation.newInsert(eventUri).withYieldAllowed(true);

		if (!CalendarConfig.useNewColumnNames)
		{
			builder.withValue(Events.accountTypeColumn, accountType).withValue(Events.accountNameColumn, accountName);
		}

		if (id != null)
		{
			// The sync id is stored as URL-safe Base64 without line breaks, and lookups encode it
			// the same way to match, e.g. "abc" becomes "YWJj". useOriginalSyncId picks the column.
			builder.withValue(useOriginalSyncId ? Events.originalSyncIdColumn : "_sync_id", Base64.encodeToString(id
				.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}
		builder.withValue(Events.syncDataColumn, data);
		builder.withValue("calendar_id", calendarId);
		// DIRTY 0 marks the row as in sync, so this write is not reported back as a local change.
		builder.withValue(Events.dirtyColumn, 0);
		return builder;
	}


	public final void deleteExtendedProperty(long id)
	{
		ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(getExtendedPropertyUri(id));
		batch.add(b.build());
	}


	public final void updateExtendedProperty(long id, String key, String value)
	{
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(getExtendedPropertyUri(id));

		b.withValue("name", key);
		b.withValue("value", value);

		batch.add(b.build());
	}


	public final ContentProviderOperation.Builder updateEvent(String id, String data, boolean useOriginalSyncId) throws IOException
	{
		if (eventId != -1)
		{
			Log2.verbose("org.dmfs.calendar.EventEditor", "update by id " + eventId + " " + id);
			builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(eventUri, eventId)).withYieldAllowed(true);
			// batch.size() is the index this update will take once commit() adds it, so later
			// operations can back-reference it.
			backReference = batch.size();
		}
		else if (backReference != -1)
		{
			builder = ContentProviderOperation.newUpdate(eventUri).withYieldAllowed(true);
			builder.withSelection("_id=?", new String[] { "-1" }).withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(syncId))
		{
			builder = ContentProviderOperation.newUpdate(eventUri).withYieldAllowed(true);
			Log2.verbose("org.dmfs.calendar.EventEditor", "update by source");
			builder.withSelection((useOriginalSyncId ? Events.originalSyncIdColumn : "_sync_id") + "=?", new String[] { Base64.encodeToString(
				syncId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
			backReference = batch.size();
		}
		else
		{
			throw new IOException("No event to update set!");
		}

		if (!TextUtils.isEmpty(id))
		{
			builder.withValue(useOriginalSyncId ? Events.originalSyncIdColumn : "_sync_id", Base64.encodeToString(id
				.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}

		if (!TextUtils.isEmpty(data))
		{
			builder.withValue(Events.syncDataColumn, data);
		}

		builder.withValue(Events.dirtyColumn, 0);

		return builder;
	}


	/**
	 * This method <b>must</b> called before the next operation is started.<br/>
	 * The created {@link ContentProviderOperation} gets added to the batch operation.
	 */
	public final void commit()
	{
		// This throws if no insert, update or delete was started, because builder is still null.
		// Afterwards backReference points at this operation for the extended-property inserts that
		// follow.
		batch.add(builder.build());
		backReference = batch.size() - 1;
	}


	/**
	 * Get the back reference of the current event.<br/>
	 * 
	 * The back reference is only valid after the current event modification has been committed!
	 * 
	 * @return The back reference.
	 */
	public final int getBackReference()
	{
		return backReference;
	}

}
