/*
 * Reads and writes one account's calendars, events, reminders, attendees and extended properties
 * through the Android calendar content provider, acting as that account's sync adapter. Reads run
 * at once as cursor queries and hand each row to a caller's callback. Writes are queued as
 * ContentProviderOperations in BatchOperations and take effect only when flushBatches applies
 * them. Operations handed out by getEventOperations roll over to a fresh batch after more than 100
 * entries, while calendar setters always add to the current batch. Projections and optional-column
 * probes depend on the API level, and setRange switches forEachCalendarEvent from all events to
 * instances in a time window.
 */
package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log2;

public final class CalendarStore implements DataStore
{

	/**
	 * Event projection for API levels below 14. The two larger arrays below repeat it in the same
	 * order and append sync_data2, then mutators.
	 */
	private final static String[] EVENT_COLUMNS_BASE = new String[] { external.android.provider.Events.originalSyncIdColumn, external.android.provider.Events.accountTypeColumn,
		external.android.provider.Events.eventAccessLevelColumn, "rrule", "lastDate", "hasAlarm", "exrule", "rdate", external.android.provider.Events.availabilityColumn, "dtstart", "title", "_id",
		"hasAttendeeData", "_sync_id", "description", external.android.provider.Events.accountNameColumn, external.android.provider.Events.syncDataColumn, "calendar_id", "eventLocation",
		"dtend", "allDay", "organizer", "originalAllDay", "deleted", "originalInstanceTime", external.android.provider.Events.dirtyColumn,
		"duration", external.android.provider.Events.dirtyColumn,
		"selfAttendeeStatus", "exdate", "eventStatus", "eventTimezone" };

	private final static String[] EVENT_COLUMNS_SYNC_DATA2 = new String[] { external.android.provider.Events.originalSyncIdColumn, external.android.provider.Events.accountTypeColumn,
		external.android.provider.Events.eventAccessLevelColumn, "rrule", "lastDate", "hasAlarm", "exrule", "rdate", external.android.provider.Events.availabilityColumn, "dtstart", "title", "_id",
		"hasAttendeeData", "_sync_id", "description", external.android.provider.Events.accountNameColumn, external.android.provider.Events.syncDataColumn, "calendar_id", "eventLocation",
		"dtend", "allDay", "organizer", "originalAllDay", "deleted", "originalInstanceTime", external.android.provider.Events.dirtyColumn,
		"duration", external.android.provider.Events.dirtyColumn,
		"selfAttendeeStatus", "exdate", "eventStatus", "eventTimezone", "sync_data2" };

	/**
	 * Used instead of EVENT_COLUMNS by loadAccount and refreshEvent when the constructor's probe
	 * found the mutators column.
	 */
	private final static String[] EVENT_COLUMNS_MUTATORS = new String[] { external.android.provider.Events.originalSyncIdColumn, external.android.provider.Events.accountTypeColumn,
		external.android.provider.Events.eventAccessLevelColumn, "rrule", "lastDate", "hasAlarm", "exrule", "rdate", external.android.provider.Events.availabilityColumn, "dtstart", "title", "_id",
		"hasAttendeeData", "_sync_id", "description", external.android.provider.Events.accountNameColumn, external.android.provider.Events.syncDataColumn, "calendar_id", "eventLocation",
		"dtend", "allDay", "organizer", "originalAllDay", "deleted", "originalInstanceTime", external.android.provider.Events.dirtyColumn,
		"duration", external.android.provider.Events.dirtyColumn,
		"selfAttendeeStatus", "exdate", "eventStatus", "eventTimezone", "sync_data2", "mutators" };

	/**
	 * Chosen once at class load from the running API level, so the projection does not change
	 * while the process lives.
	 */
	private final static String[] EVENT_COLUMNS = android.os.Build.VERSION.SDK_INT >= 14 ? EVENT_COLUMNS_SYNC_DATA2 : EVENT_COLUMNS_BASE;

	/**
	 * Order matters: loadCalendars reads these by position, and cal_sync2 at index 7 exists only
	 * in the API 14 variant.
	 */
	private final static String[] CALENDAR_COLUMNS_BASE = new String[] { "_id", "_sync_id", external.android.provider.Calendars.syncVersionColumn, "sync_events",
		external.android.provider.Calendars.colorColumn, "name", external.android.provider.Calendars.dirtyColumn };

	private final static String[] CALENDAR_COLUMNS_SYNC2 = new String[] { "_id", "_sync_id", external.android.provider.Calendars.syncVersionColumn, "sync_events",
		external.android.provider.Calendars.colorColumn, "name", external.android.provider.Calendars.dirtyColumn, "cal_sync2" };

	private final static String[] CALENDAR_COLUMNS = android.os.Build.VERSION.SDK_INT >= 14 ? CALENDAR_COLUMNS_SYNC2 : CALENDAR_COLUMNS_BASE;

	/**
	 * Small projection used wherever events are only located and handed to a CursorConsumer,
	 * including rows marked deleted.
	 */
	private final static String[] DELETED_EVENT_COLUMNS_BASE = new String[] { external.android.provider.Events.originalSyncIdColumn, "_id", "_sync_id",
		external.android.provider.Events.syncDataColumn, "calendar_id", "deleted", external.android.provider.Events.dirtyColumn };

	private final static String[] DELETED_EVENT_COLUMNS_SYNC_DATA2 = new String[] { external.android.provider.Events.originalSyncIdColumn, "_id", "_sync_id",
		external.android.provider.Events.syncDataColumn, "calendar_id", "deleted", external.android.provider.Events.dirtyColumn, "sync_data2" };

	private final static String[] DELETED_EVENT_COLUMNS = android.os.Build.VERSION.SDK_INT >= 14 ? DELETED_EVENT_COLUMNS_SYNC_DATA2
		: DELETED_EVENT_COLUMNS_BASE;

	private final static String[] ATTENDEE_COLUMNS = new String[] { "attendeeEmail", "_id", "attendeeRelationship", "attendeeStatus", "attendeeType",
		"event_id", "attendeeName" };

	private final static String[] REMINDER_COLUMNS = new String[] { "_id", "event_id", "minutes", "method" };

	private final static String[] CUSTOM_APP_COLUMNS = new String[] { "customAppPackage", "customAppUri" };


	private final ContentResolver resolver;
	private final Uri calendarsUri;
	private final String accountName;
	private final String accountType;
	private final Uri eventsUri;
	private final Uri remindersUri;
	private final Uri attendeesUri;
	/**
	 * Full batches moved aside by currentBatch. Insertion order is kept, so flushBatches applies
	 * them in the order they filled, before the current batch.
	 */
	private Set<BatchOperations> pendingBatches = new LinkedHashSet<BatchOperations>();
	/**
	 * Batch currently receiving operations; currentBatch replaces it once it holds more than 100.
	 */
	private BatchOperations batch;
	/**
	 * Passed to every EventOperations; stays 0 until setOwnerId is called.
	 */
	private long ownerId;
	private final Context context;
	/**
	 * Both ends must be non-null for forEachCalendarEvent to use the instance range query;
	 * otherwise all events of the calendar are scanned.
	 */
	private Time rangeStart;
	private Time rangeEnd;

	/**
	 * Lazily filled by the first hasAccount call and then reused without requerying for the life
	 * of this store.
	 */
	private Set deletedSyncIds = null;

	/**
	 * Sticky result of flushBatches: once any batch reports a change, it stays true until
	 * resetDirty.
	 */
	private boolean dirty = false;

	private final boolean hasMutatorsColumn;


	public CalendarStore(Context context, String accountName, String accountType){
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;
		this.resolver = this.context.getContentResolver();
		// Each URI carries the account name and type plus caller_is_syncadapter=true, so the
		// provider handles the requests as sync adapter calls for this account.
		this.calendarsUri = external.android.provider.Calendars.calendarsUri.buildUpon()
			.appendQueryParameter(external.android.provider.Calendars.accountNameColumn, this.accountName)
			.appendQueryParameter(external.android.provider.Calendars.accountTypeColumn, this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();
		this.eventsUri = external.android.provider.Events.eventsUri.buildUpon()
			.appendQueryParameter(external.android.provider.Calendars.accountNameColumn, this.accountName)
			.appendQueryParameter(external.android.provider.Calendars.accountTypeColumn, this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();
		this.remindersUri = external.android.provider.Reminders.remindersUri.buildUpon()
			.appendQueryParameter(external.android.provider.Calendars.accountNameColumn, this.accountName)
			.appendQueryParameter(external.android.provider.Calendars.accountTypeColumn, this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();
		this.attendeesUri = external.android.provider.Attendees.attendeesUri.buildUpon()
			.appendQueryParameter(external.android.provider.Calendars.accountNameColumn, this.accountName)
			.appendQueryParameter(external.android.provider.Calendars.accountTypeColumn, this.accountType)
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();

		// The default batch targets the platform calendar authority. The mutators probe below must
		// run after the URI setup, because it queries eventsUri.
		this.batch = new BatchOperations(this.resolver, "com.android.calendar");

		// check if the mutators column (API 18) is present
		this.hasMutatorsColumn = this.checkMutatorsColumn();
	}


	/**
	 * Adds this calendar's events to the caller's sets when they are marked deleted or have
	 * neither _sync_id nor an original sync id. Rows with an empty original sync id go to eventIds
	 * by row id; the others go to syncIds by that value. Only calendarId is bound as an argument.
	 */
	private void collectDeletedEventIds(long calendarId, Set eventIds, Set syncIds)
	{
		final ArrayList selection = new ArrayList();
		final ArrayList<String> selectionArgs = new ArrayList<String>();
		// events of this calendar
		selection.add("calendar_id=?");
		selectionArgs.add(Long.toString(calendarId));

		// events not on server
		selection.add("(deleted=1 or (_sync_id is null and " + external.android.provider.Events.originalSyncIdColumn + " is null))");

		final Cursor eventCursor = this.resolver.query(this.eventsUri, DELETED_EVENT_COLUMNS, TextUtils.join(" and ", selection),
			selectionArgs.toArray(new String[selectionArgs.size()]), null);

		if (eventCursor != null)
		{
			try
			{
				final int idIndex = eventCursor.getColumnIndex("_id");
				final int syncIdIndex = eventCursor.getColumnIndex(external.android.provider.Events.originalSyncIdColumn);
				while (eventCursor.moveToNext())
				{
					final String syncId = eventCursor.getString(syncIdIndex);
					if (TextUtils.isEmpty(syncId))
					{
						// event has no _sync_id, we have to reference it by a numeric _id
						eventIds.add(eventCursor.getLong(idIndex));
					}
					else
					{
						// event has a _sync_id, reference it by _sync_id
						syncIds.add(syncId);
					}
				}
			}
			finally
			{
				eventCursor.close();
			}
		}
	}


	/**
	 * Iterate through all events of a calendar and call the given {@link CursorConsumer}.
	 * 
	 * @param calendarId
	 *            The id of the calendar.
	 * @param loadedIds
	 *            outgoing set of IDs of all loaded events.
	 * @param eventIds
	 *            A {@link Set} of local event ids to load.
	 * @param syncIds
	 *            A {@link Set} od sync ids to load.
	 * @param cursorConsumer
	 *            callback.
	 */
	private void loadCalendarEvents(long calendarId, Set loadedIds, Set eventIds, Set syncIds, CursorConsumer cursorConsumer)
	{
		// now load all calendar objects from eventIds and the eventId of all sync ids
		final Cursor eventCursor = this.resolver.query(this.eventsUri, DELETED_EVENT_COLUMNS, "calendar_id=" + calendarId, null, null);

		// One pass over every event row of the calendar. A row goes to the consumer when its _id
		// is in eventIds or its _sync_id is in syncIds. A row whose id is already in loadedIds is
		// skipped, so no row reaches the consumer twice in this pass.
		if (eventCursor != null)
		{
			Set loadedSyncIds = new HashSet();
			try
			{
				int idIndex = eventCursor.getColumnIndex("_id");
				int syncIdIndex = eventCursor.getColumnIndex("_sync_id");
				while (eventCursor.moveToNext())
				{
					Long eventId = eventCursor.getLong(idIndex);
					String syncId = eventCursor.getString(syncIdIndex);
					// skip events already loaded
					if (loadedIds.contains(eventId))
					{
						continue;
					}

					if (eventIds.contains(eventId) || syncIds.contains(syncId))
					{
						// hand the event to the consumer
						cursorConsumer.onCursorAdded(eventCursor);

						// remember the event as loaded
						loadedIds.add(eventId);
						// remember the sync id as loaded
						if (!TextUtils.isEmpty(syncId))
						{
							loadedSyncIds.add(syncId);
						}
					}
				}

				// check for ids in syncIds which have not been added, yet, and try again with any exception for the event of that sync_id
				Set<String> ids = new HashSet<String>(syncIds);
				// Sync ids that matched no row's _sync_id are retried by original sync id. For
				// example, with syncIds {a, b} and only a row with _sync_id a, b is looked up
				// through findEventIdInCalendar, which hands over at most its first match.
				ids.removeAll(loadedSyncIds);
				for (String which : ids)
				{
					if (!TextUtils.isEmpty(which))
					{
						Log2.verbose(tag, "loading exception for " + which + " in calendar " + calendarId);
						findEventIdInCalendar(calendarId, which, cursorConsumer);
					}
				}
			}
			finally
			{
				eventCursor.close();
			}
		}
	}


	/**
	 * Probes for the mutators column on API 18 and above by selecting it for _id=0, which matches
	 * no row. A provider without the column throws; the exception is caught and reported as
	 * missing. Below API 18 it returns false without querying.
	 */
	private boolean checkMutatorsColumn()
	{
		if (Build.VERSION.SDK_INT >= 18)
		{
			Cursor csr = null;
			try
			{
				csr = this.resolver.query(this.eventsUri, new String[] { "mutators" }, "_id=0", null, null);
				if (csr == null)
				{
					return false;
				}
				// access the cursor to make sure the column exists
				csr.moveToFirst();
				Log2.debug(tag, "mutators column seems to be PRESENT");
				return true;
			}
			catch (Exception e)
			{
				Log2.debug(tag, "mutators column seems to be MISSING");
				return false;
			}
			finally
			{
				if (csr != null)
				{
					csr.close();
				}
			}
		}
		else
		{
			return false;
		}
	}


	/**
	 * Only getEventOperations and getEventOperationsById go through here. The size is checked
	 * before the batch is handed out, so one holder can push a batch past 100 before the next call
	 * rolls it over.
	 */
	private BatchOperations currentBatch()
	{
		if (this.batch.size() > 100)
		{
			// create a new batch
			this.pendingBatches.add(this.batch);
			this.batch = new BatchOperations(this.resolver, "com.android.calendar");
		}
		return this.batch;
	}


	/**
	 * Hands every row with this _sync_id in the calendar to the consumer. Returns the _id of the
	 * last such row, or null when nothing matches or the query returns null.
	 */
	public final Long findEventIdBySyncId(long calendarId, String syncId, CursorConsumer cursorConsumer)
	{
		Long eventId = null;
		Cursor csr = this.resolver.query(this.eventsUri, DELETED_EVENT_COLUMNS, "_sync_id=? AND calendar_id=" + calendarId, new String[] { syncId }, null);
		if (csr != null)
		{
			try
			{
				while (csr.moveToNext())
				{
					cursorConsumer.onCursorAdded(csr);
					eventId = csr.getLong(csr.getColumnIndex("_id"));
				}
			}
			finally
			{
				csr.close();
			}
		}
		return eventId;
	}


	@Override
	public EventEditor getEventEditor(long dbId, BatchOperations batch)
	{
		// The editor receives the caller's batch, not one of this store's batches.
		return new EventEditor(accountName, accountType, dbId, batch, (byte) 0);
	}


	@Override
	public EventBuilder getEventBuilder(long dbId, BatchOperations batch)
	{
		return new EventBuilder(accountName, accountType, dbId, batch, (byte) 0);
	}


	/**
	 * Queues a delete on the calendars URI with dbId appended as a path segment; nothing changes
	 * in the provider until the batch is applied.
	 */
	public void deleteEvent(long dbId)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(dbId)).build());
		batch.add(builder.build());
	}


	/**
	 * Like the other calendar setters, this adds to the current batch directly and never triggers
	 * the 100-operation rollover.
	 */
	public void setCalendarColor(long dbId, int color)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(dbId)).build());
		builder.withValue(external.android.provider.Calendars.colorColumn, color);
		batch.add(builder.build());
	}


	public void setCalendarUrl(long dbId, String url)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(dbId)).build());
		// The URL is stored in the sync-version column, which loadCalendars reads back at index 2
		// as CalendarRecord.url.
		builder.withValue(external.android.provider.Calendars.syncVersionColumn, url);
		batch.add(builder.build());
	}


	public void updateCalendar(long dbId, String displayName, int color)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(dbId)).build());
		// Writes the same text to both name and the display-name column so the two stay in step.
		builder.withValue("name", displayName);
		builder.withValue(external.android.provider.Calendars.displayNameColumn, displayName);
		builder.withValue(external.android.provider.Calendars.colorColumn, color);
		batch.add(builder.build());
	}


	public void setSyncState(long dbId, ServerCapabilities syncState)
	{
		// Below API 14 nothing is queued, matching loadCalendars, which projects cal_sync2 only
		// from API 14 and otherwise passes null as the sync state.
		if (android.os.Build.VERSION.SDK_INT >= 14)
		{
			final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
				.appendEncodedPath(Long.toString(dbId)).build());
			// Serialized with toString. loadCalendars reads this string back, and CalendarRecord
			// rebuilds a ServerCapabilities from it.
			builder.withValue("cal_sync2", syncState.toString());
			batch.add(builder.build());
		}
	}


	/**
	 * Query reminders for one event. The listener is called for each reminder row.
	 */
	@Override
	public void queryEvents(long eventId, CursorListener listener)
	{
		final Cursor reminderCursor = this.resolver.query(this.remindersUri, REMINDER_COLUMNS, "event_id=?",
			new String[] { Long.toString(eventId) }, null);
		// A null cursor leaves the listener uncalled, and the finally block closes the cursor even
		// if the listener throws.
		if (reminderCursor != null)
		{
			try
			{
				while (reminderCursor.moveToNext())
				{
					listener.onCursor(reminderCursor);
				}
			}
			finally
			{
				reminderCursor.close();
			}
		}
	}


	/**
	 * Query attendees for one event. The listener is called for each attendee row.
	 */
	@Override
	public void queryChanges(long eventId, CursorChangeListener listener)
	{
		// Reads the attendees table bound by event id, with the same null handling and closing as
		// queryEvents.
		final Cursor reminderCursor = this.resolver.query(this.attendeesUri, ATTENDEE_COLUMNS, "event_id=?",
			new String[] { Long.toString(eventId) }, null);
		if (reminderCursor != null)
		{
			try
			{
				while (reminderCursor.moveToNext())
				{
					listener.onCursorChanged(reminderCursor);
				}
			}
			finally
			{
				reminderCursor.close();
			}
		}
	}


	/**
	 * Iterate through all events of a calendar and call the given {@link CursorConsumer}.
	 * 
	 * @param calendarId
	 *            The id of the calendar.
	 * @param cursorConsumer
	 *            callback.
	 */
	public void forEachCalendarEvent(long calendarId, CursorConsumer cursorConsumer)
	{

		// keep track of all IDs which are already loaded to avoid double-loading the same events
		Set alreadyLoadedIds = new HashSet(512);

		Set alreadyLoadedSyncIds = new HashSet(512);


		// this set contains the ids of all events without sync id
		Set eventIds = new HashSet(512);

		// this set contains all sync ids of all events not found in the calendar
		Set syncIds = new HashSet(512);

		Cursor eventCursor = null;
		int idIndex = 0;
		int syncIdIndex = 0;

		// With a range set, the instances URI built from start and end millis yields one row per
		// occurrence, so a recurring event can appear many times. The sets collapse those repeats.
		if (this.rangeStart != null && this.rangeEnd != null)
		{
			// range query
			Uri.Builder builder = external.android.provider.Instances.whenUri.buildUpon();
			ContentUris.appendId(builder, this.rangeStart.toMillis(false));
			ContentUris.appendId(builder, this.rangeEnd.toMillis(false));
			eventCursor = this.resolver.query(builder.build(), new String[] { "calendar_id", "event_id", external.android.provider.Instances.originalSyncIdColumn },
				"calendar_id=" + Long.toString(calendarId), null, null);
			// A null cursor ends the call without any consumer callback.
			if (eventCursor == null)
			{
				return;
			}

			idIndex = eventCursor.getColumnIndex("event_id");
			syncIdIndex = eventCursor.getColumnIndex(external.android.provider.Instances.originalSyncIdColumn);
		}
		else
		{
			// normal query
			Uri.Builder builder = external.android.provider.Events.eventsUri.buildUpon();
			// The unranged query uses the plain events URI, without the account and sync adapter
			// parameters that eventsUri carries.
			eventCursor = this.resolver.query(builder.build(), new String[] { "calendar_id", "_id", external.android.provider.Events.originalSyncIdColumn }, "calendar_id=" + Long.toString(calendarId), null, null);
			if (eventCursor == null)
			{
				return;
			}
			idIndex = eventCursor.getColumnIndex("_id");
			syncIdIndex = eventCursor.getColumnIndex(external.android.provider.Events.originalSyncIdColumn);
		}

		try
		{
			while (eventCursor.moveToNext())
			{
				final String syncId = eventCursor.getString(syncIdIndex);
				if (TextUtils.isEmpty(syncId))
				{
					// event has no _sync_id, we have to reference it by a numeric _id
					eventIds.add(eventCursor.getLong(idIndex));
				}
				else
				{
					// event has a _sync_id, reference it by _sync_id
					syncIds.add(syncId);
				}
			}
		}
		finally
		{
			eventCursor.close();
		}

		// also collect the ids of deleted events
		collectDeletedEventIds(calendarId, eventIds, syncIds);
		// alreadyLoadedIds starts empty on each call, so deduplication covers only this call.
		loadCalendarEvents(calendarId, alreadyLoadedIds, eventIds, syncIds, cursorConsumer);
	}


	/**
	 * Log tag shared by all debug and verbose output of this class.
	 */
	private final static String tag = "org.dmfs.calendar.CalendarManager";


	@Override
	public void queryReminders(long eventId, CursorHandler listener)
	{
		// Reads extended properties with a null projection, so the handler sees every column the
		// provider returns. The event id is concatenated into the selection.
		final Uri uri = external.android.provider.ExtendedProperties.extendedPropertiesUri.buildUpon()
			.appendQueryParameter(external.android.provider.Calendars.accountNameColumn, this.accountName)
			.appendQueryParameter(external.android.provider.Calendars.accountTypeColumn, this.accountType).appendQueryParameter("caller_is_syncadapter", "true").build();

		final Cursor cursor = this.resolver.query(uri, null, "event_id=" + eventId, null, null);
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					listener.onCursorRead(cursor);
				}

			}
			finally
			{
				cursor.close();
			}
		}

	}


	/**
	 * Enabling or disabling sets both sync_events and the visible column to 1 or 0 together.
	 */
	public void setSyncEnabled(long dbId, boolean enabled)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(dbId)).build());
		builder.withValue("sync_events", enabled ? 1 : 0);
		builder.withValue(external.android.provider.Calendars.visibleColumn, (enabled) ? 1 : 0);
		batch.add(builder.build());
	}


	/**
	 * Stores the references as given. Passing null for either end turns range mode off for later
	 * forEachCalendarEvent calls.
	 */
	public void setRange(Time start, Time end)
	{
		this.rangeStart = start;
		this.rangeEnd = end;

	}


	public void insertCalendar(String name, String calendarUrl, Integer color, boolean enabled)
	{
		this.insertCalendar(name, calendarUrl, color, enabled, false);
	}


	/**
	 * Queues an insert of a calendar owned by this account, with calendarUrl as its _sync_id.
	 * calendarUrl must not be null, because its prefix and suffix are tested.
	 */
	public void insertCalendar(String name, String calendarUrl, Integer color, boolean enabled, boolean priority)
	{
		ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(calendarsUri);
		cpo.withValue(external.android.provider.Calendars.accountTypeColumn, accountType);
		cpo.withValue(external.android.provider.Calendars.accountNameColumn, accountName);
		cpo.withValue("ownerAccount", accountName);
		cpo.withValue("sync_events", enabled ? 1 : 0);
		cpo.withValue(external.android.provider.Calendars.visibleColumn, enabled ? 1 : 0);
		// The access level is 200 when priority is true or the URL has one fixed prefix and
		// suffix, and 700 otherwise. setCalendarPriority uses the same two values.
		cpo.withValue(external.android.provider.Calendars.accessLevelColumn,
			(calendarUrl.startsWith("https://caldav.calendar.yahoo.com/") && calendarUrl.endsWith("/US%20Holidays/") || priority) ? 200 : 700);
		cpo.withValue("_sync_id", calendarUrl);
		cpo.withValue("name", name);
		cpo.withValue(external.android.provider.Calendars.displayNameColumn, name);
		// Color is optional; with null, no color value is written.
		if (color != null)
		{
			cpo.withValue(external.android.provider.Calendars.colorColumn, color);
		}

		this.batch.add(cpo.build());
	}


	@Override
	public boolean hasAccount(String url)
	{
		// Answers whether url is the original sync id of some deleted or dirty event. The first
		// call fills deletedSyncIds from one query; later calls only test the cached set, so
		// changes made afterwards are not seen.
		if (this.deletedSyncIds != null)
		{
			return this.deletedSyncIds.contains(url);
		}
		else
		{
			this.deletedSyncIds = new HashSet();

			Cursor eventCursor = this.resolver.query(this.eventsUri, new String[] { external.android.provider.Events.originalSyncIdColumn },
				"(deleted!=0 OR " + external.android.provider.Events.dirtyColumn + "!=0) and " + external.android.provider.Events.originalSyncIdColumn + " is not null"
				, null, null);

			// If the query returns null, the set stays empty and every later call returns false
			// without retrying.
			if (eventCursor == null)
			{
				return false;
			}

			try
			{
				while (eventCursor.moveToNext())
				{
					deletedSyncIds.add(eventCursor.getString(0));
				}
			}
			finally
			{
				eventCursor.close();
			}

			return this.deletedSyncIds.contains(url);
		}
	}


	@Override
	public boolean loadAccount(String url, CursorConsumer cursorConsumer)
	{
		// Passes every event whose original sync id equals url to the consumer, using the wider
		// projection when mutators exists. Only a missing cursor gives false; zero matching rows
		// still returns true.
		Cursor eventCursor = this.resolver.query(this.eventsUri, hasMutatorsColumn ? EVENT_COLUMNS_MUTATORS : EVENT_COLUMNS, external.android.provider.Events.originalSyncIdColumn +
			"=?", new String[] { url }, null);

		if (eventCursor == null)
		{
			return false;
		}

		try
		{
			while (eventCursor.moveToNext())
			{
				cursorConsumer.onCursorLoaded(eventCursor);
			}
		}
		finally
		{
			eventCursor.close();
		}

		return true;
	}


	public Long findEventIdInCalendar(long calendarId, String syncId, CursorConsumer cursorConsumer)
	{
		Long eventId = null;
		// Hands only the first row whose original sync id matches to the consumer and returns its
		// _id at once, while the finally block still closes the cursor. Returns null when nothing
		// matches.
		Cursor eventCursor = this.resolver.query(this.eventsUri, DELETED_EVENT_COLUMNS, external.android.provider.Events.originalSyncIdColumn +
			"=? AND calendar_id=" + calendarId, new String[] { syncId }, null);

		if (eventCursor != null && eventCursor != null)
		{
			try
			{
				while (eventCursor.moveToNext())
				{
					cursorConsumer.onCursorAdded(eventCursor);
					eventId = eventCursor.getLong(eventCursor.getColumnIndex("_id"));
					return eventId;
				}
			}
			finally
			{
				eventCursor.close();
			}
		}

		return eventId;
	}


	@Override
	public EventOperations getEventOperations(String syncId)
	{
		// Each call may roll the batch over, so operations from successive calls can land in
		// different batches; flushBatches applies them in fill order.
		return new EventOperations(this.accountName, this.accountType, syncId, this.ownerId, this.currentBatch());
	}


	public void checkAttendeesTable()
	{
		// Logs whether the attendee projection can read at least one row. The done line is logged
		// only when a cursor came back.
		Log2.verbose(tag, " ------ checking columns from attendees view, create at least one event on your device to make this work ------");

		Cursor attCsr = this.resolver.query(attendeesUri, ATTENDEE_COLUMNS, null, null, null);
		if (attCsr != null)
		{
			try
			{
				if (attCsr.moveToFirst())
				{
					Log2.verbose(tag, "attendees table is ok");
				}
			}
			finally
			{
				attCsr.close();
			}
			Log2.verbose(tag, " ------ done ------");
		}
	}


	public String dumpAttendeeColumns()
	{
		// Returns all attendee column names joined by newlines. The result is an empty string when
		// there are no rows, or holds only the names collected before an exception.
		Log2.verbose(tag, " ------ logging columns from attendees view, create at least one event on your device to make this work ------");
		ArrayList ds = new ArrayList();
		try
		{
			Cursor csr = this.resolver.query(attendeesUri, null, null, null, null);
			try
			{
				if (csr.moveToFirst())
				{
					for (int i = 0; i < csr.getColumnCount(); ++i)
					{
						Log2.verbose(tag, "Attendee Column " + csr.getColumnName(i));
						ds.add(csr.getColumnName(i));
					}
				}
			}
			finally
			{
				csr.close();
			}
		}
		catch (Exception e)
		{
			// ignore, return what has been collected so far
		}
		Log2.verbose(tag, " ------ done ------");
		return TextUtils.join("\n", ds);
	}


	public void setCalendarName(long calendarId, String calendarName)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(calendarId)).build());
		builder.withValue("name", calendarName);
		builder.withValue(external.android.provider.Calendars.displayNameColumn, calendarName);
		batch.add(builder.build());
	}


	public void setCalendarPriority(long calendarId, boolean prioritized)
	{
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon()
			.appendEncodedPath(Long.toString(calendarId)).build());
		builder.withValue(external.android.provider.Calendars.accessLevelColumn, (prioritized) ? 700 : 200);
		batch.add(builder.build());
	}


	public boolean hasPendingChanges(long calendarId)
	{
		// Reports whether the calendar has any dirty or deleted event. The sort argument appends
		// LIMIT 1 so at most one row is fetched, and a null cursor counts as having pending
		// changes.
		Cursor eventCursor = this.resolver.query(
			this.eventsUri,
			new String[] { "calendar_id", external.android.provider.Events.dirtyColumn, "deleted" },
			"calendar_id=" + calendarId + " and (" + external.android.provider.Events.dirtyColumn + "!=0 or deleted!=0 )", null, "calendar_id LIMIT 1");
		if (eventCursor != null)
		{
			try
			{
				return eventCursor.getCount() > 0;
			}
			finally
			{
				eventCursor.close();
			}
		}
		return true;
	}


	@Override
	public boolean refreshEvent(long id, CursorConsumer cursorConsumer)
	{
		// Works like loadAccount but selects a single event by _id. A missing row gives no
		// callbacks and still returns true.
		Cursor eventCursor = this.resolver.query(this.eventsUri, hasMutatorsColumn ? EVENT_COLUMNS_MUTATORS : EVENT_COLUMNS, "_id=?",
			new String[] { Long.toString(id) }, null);

		if (eventCursor == null)
		{
			return false;
		}

		try
		{
			while (eventCursor.moveToNext())
			{
				cursorConsumer.onCursorLoaded(eventCursor);
			}
		}
		finally
		{
			eventCursor.close();
		}
		return true;
	}


	public void setOwnerId(long ownerId)
	{
		this.ownerId = ownerId;
	}


	public boolean hasUid2445Column()
	{
		// Uses the same probe as checkMutatorsColumn, for uid2445 on API 17 and above. Its result
		// is not cached, so each call queries again.
		if (Build.VERSION.SDK_INT >= 17)
		{
			Cursor csr = null;
			try
			{
				csr = this.resolver.query(this.eventsUri, new String[] { "uid2445" }, "_id=0", null, null);
				if (csr == null)
				{
					return false;
				}
				// access the cursor to make sure the column exists
				csr.moveToFirst();
				Log2.debug(tag, "uid2445 column seems to be PRESENT");
				return true;
			}
			catch (Exception e)
			{
				Log2.debug(tag, "uid2445 column seems to be MISSING");
				return false;
			}
			finally
			{
				if (csr != null)
				{
					csr.close();
				}
			}
		}
		else
		{
			return false;
		}
	}


	@Override
	public EventOperations getEventOperationsById(long dbId)
	{
		return new EventOperations(this.accountName, this.accountType, dbId, this.ownerId, this.currentBatch());
	}


	public boolean hasCustomAppColumns()
	{
		// Requests both custom-app columns, with LIMIT 1 appended through the sort order, and
		// reports them present only if the cursor exposes both. Any exception, or an API level
		// below 16, gives false.
		if (Build.VERSION.SDK_INT >= 16)
		{
			Cursor csr = null;
			try
			{
				csr = this.resolver.query(this.eventsUri, CUSTOM_APP_COLUMNS, null, null, "customAppPackage limit 1");
				if (csr == null)
				{
					return false;
				}
				else if (csr.getColumnIndex("customAppPackage") < 0 || csr.getColumnIndex("customAppUri") < 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				if (csr != null)
				{
					csr.close();
				}
			}
		}
		else
		{
			return false;
		}
	}


	public CalendarRecord[] loadCalendars()
	{
		CalendarRecord[] calendars;
		// Loads all calendars of this account; a null cursor gives an empty array.
		Cursor csr = this.resolver.query(this.calendarsUri, CALENDAR_COLUMNS, external.android.provider.Calendars.accountNameColumn + "=? AND " + external.android.provider.Calendars.accountTypeColumn
			+ "=?", new String[] { accountName, accountType }, null);

		if (csr == null)
		{
			return new CalendarRecord[0];
		}

		try
		{
			// Sized from getCount, so the loop, which advances once per row, fills every slot.
			calendars = new CalendarRecord[csr.getCount()];

			int i = 0;
			while (csr.moveToNext())
			{
				// Positional reads follow CALENDAR_COLUMNS: 0 _id, 1 _sync_id, 2 the column
				// setCalendarUrl writes, 3 sync_events, 4 the column setCalendarColor writes, 5
				// name. Index 6 is not read, and index 7 (cal_sync2) is read only from API 14.
				calendars[i++] = new CalendarRecord(this, csr.getLong(0), csr.getString(1), csr.getString(2),
					csr.getInt(3) == 1, csr.getInt(4), csr.getString(5), Build.VERSION.SDK_INT >= 14 ? csr.getString(7) : null);

			}
		}
		finally
		{
			csr.close();
		}
		return calendars;
	}


	public boolean flushBatches()
	{
		// Applies the full batches first, then the current one, and clears the pending list while
		// the current batch object stays in place. Returns true if this flush, or any earlier
		// flush since resetDirty, reported a change.
		for (BatchOperations batch : pendingBatches)
		{
			dirty |= batch.applyOperations();
		}

		pendingBatches.clear();

		dirty |= batch.applyOperations();

		return dirty;
	}


	public void resetDirty()
	{
		// Clears the sticky flag so the next flushBatches reports only its own changes.
		dirty = false;

	}

}
