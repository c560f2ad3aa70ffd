/*
 * Keeps one calendar event as a list of typed values (text, times, time lists, flags, integers,
 * reminders, attendees, extended attributes) and writes them to the calendar provider. A row comes
 * in through the cursor constructor: onCursorAdded decodes the sync ids, derives syncState, calls
 * onCursorLoaded to fill the entries, and then passes this object to three DataStore queries whose
 * row callbacks add ReminderEntity, ExtendedProperty and AttendeeEntity entries. A remote
 * component comes in through parseFrom, which sends each child through addEntity. commit later
 * scans the entries, collects column values and issues a delete, update or insert through
 * EventOperations. An event with a non-empty originalSyncId is an exception instance, keyed by
 * master id plus recurrence millis.
 */
package org.dmfs.calendar;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import external.android.provider.Duration;
import external.android.provider.EventColumns;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.data.DataException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.ICalendarTime;
import org.dmfs.mimedir.icalendar.TimeZoneMapper;
import org.dmfs.parser.ParserException;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.sync.SyncException;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AllDayProperty;
import org.dmfs.properties.typed.AttendeeProperty;
import org.dmfs.properties.typed.IntervalProperty;
import org.dmfs.properties.typed.ListProperty;
import org.dmfs.properties.typed.RecurrenceProperty;
import org.dmfs.properties.typed.SequenceProperty;
import org.dmfs.properties.typed.TextValueProperty;
import org.dmfs.properties.typed.TimeProperty;

/**
 * Representation of an event entity.
 */
public final class EventEntity implements CursorListener, CursorChangeListener, CursorConsumer, CursorHandler, AttendeeProperty, EntitySource
{
	/**
	 * All values of the event, appended without de-duplication; commit scans them in order, so
	 * when two entries share a key the later one's value is written.
	 */
	private final ArrayList entries = new ArrayList();

	/**
	 * Base64-decoded from the original-sync-id column, or taken from the remote role; a non-empty
	 * value makes isRsvp true.
	 */
	private String originalSyncId;

	/**
	 * Provider row id; -1 means the row does not exist yet, so commit inserts instead of updating
	 * and child builders use a back reference.
	 */
	private long eventId = -1;

	/**
	 * Decoded from _sync_id; null when that column is empty, the decode fails or the text does not
	 * start with "http".
	 */
	private String sourceUrl;

	/**
	 * Sync-data column value or remote value; getValue and getName return it, and isEqualTo and
	 * updateSync compare against it.
	 */
	private String hash;

	/**
	 * commit writes only when this is set; parseFrom and addExdate set it, and commit also ORs in
	 * each entry's copied flag.
	 */
	private boolean dirty = false;

	/**
	 * Set by markRemoved; commit then deletes the row and returns.
	 */
	private boolean deleted = false;

	private boolean loaded = false;

	/**
	 * Set when onCursor adds a reminder row; it suppresses the default reminder in onCursorAdded.
	 */
	private boolean hasException = false;

	/**
	 * True once any attendee role differs from organizer (ignoring case); it blocks
	 * getOrphanRecurrenceId.
	 */
	private boolean hasOtherOrganizer = false;

	/**
	 * Read from sync_data2 on SDK 14 or later, or from the remote calendar address; written back
	 * to sync_data2.
	 */
	private String uid;

	/**
	 * Only used to compare attendee roles; commit takes its organizer from the ORGANIZER entry
	 * instead.
	 */
	private String organizer = null;

	/**
	 * Set when an attachment or extended property is added; commit then writes the custom app
	 * columns instead of clearing them.
	 */
	private boolean hasExtendedAttributes = false;

	private boolean unused = false;

	/**
	 * Set to 6 for remote input, 1 to 4 from the cursor row, 3 by addExdate and 4 by markDeleted;
	 * getLength returns it and isEqualTo requires 1.
	 */
	private int syncState;

	private DataStore store;

	/**
	 * Set when onCursorLoaded raised status from 0 to 1, so updateSync writes eventStatus 1 too.
	 */
	private boolean statusForced = false;

	/**
	 * Instance time of an exception, from originalInstanceTime or a RECURRENCE_ID entry; it forms
	 * the millis part of getRawValue.
	 */
	private Time recurrenceId = null;

	/**
	 * The same list object is registered as the EXDATE entry, so dates added by addExdate reach
	 * commit without a new entry.
	 */
	private List exdates;

	/**
	 * Event status read from the row; getOrphanRecurrenceId requires 2.
	 */
	private int status;


	/**
	 * store must be assigned before onCursorAdded, because that method queries it for related
	 * rows.
	 */
	public EventEntity(Cursor cursor, DataStore store)
	{
		this.store = store;
		onCursorAdded(cursor);
	}


	/**
	 * syncState 6 marks remote input; parseFrom reads hash and source again and appends the
	 * children.
	 */
	public EventEntity(Property component, DataStore store) throws IOException, DataException, SyncException, MimeDirException,
		MimeDirFormatException, ParserException
	{
		if (!(component instanceof AttendeeProperty))
		{
			throw new IOException("incompatible syncClass");
		}

		syncState = 6;
		sourceUrl = component.getRawValue();
		hash = component.getValue();
		this.store = store;
		parseFrom(component);
	}


	/**
	 * Each add helper appends a new entry under the given key and never replaces an existing one.
	 */
	private void addIntValue(String name, int value)
	{
		entries.add(new NumberedProperty(name, value));
	}


	private void addTimeValue(String name, Time time)
	{
		entries.add(new SyncTimeValue(name, time));
	}


	private void addTimeListValue(String name, List list)
	{
		entries.add(new SyncTimeListValue(name, list));
	}


	private void addBoolValue(String name, boolean value)
	{
		entries.add(new SyncBoolValue(name, value));
	}


	private void addTextValue(String name, String value)
	{
		entries.add(new StringProperty(name, value));
	}


	@Override
	public final String getValue()
	{
		return hash;
	}


	/**
	 * Turns one event row into entries; it relies on originalSyncId and syncState, which
	 * onCursorAdded sets first.
	 */
	@Override
	public final void onCursorLoaded(Cursor cursor)
	{
		Time start;
		Time end = null;
		List rdates;

		// The provider time zone id is mapped through TimeZoneMapper, and the result is stored and
		// later used to switch the timed start and end.
		String timezoneName = TimeZoneMapper.map(cursor.getString(cursor.getColumnIndex("eventTimezone")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezoneName);

		// Provider times are epoch millis stored as text; they are read in UTC first and switched
		// to the event zone further down only for timed events.
		start = new ICalendarTime("UTC");
		start.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));
		addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);

		// Long.parseLong throws NumberFormatException on a null or non-numeric dtend, so a row
		// without dtend gets no END entry and end stays null.
		try
		{
			end = new ICalendarTime("UTC");
			end.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtend"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
		}
		catch (NumberFormatException e1)
		{
			end = null;
		}

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", cursor.getString(cursor.getColumnIndex("duration")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor.getColumnIndex("description")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor.getColumnIndex("title")));

		organizer = cursor.getString(cursor.getColumnIndex("organizer"));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
		// RDATE and EXDATE text is parsed as UTC lists and kept in locals, so the all-day pass
		// below can flag their midnight entries.
		rdates = DateTimeListEntity.parse(cursor.getString(cursor.getColumnIndex("rdate")), "UTC");
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", cursor.getString(cursor.getColumnIndex("rrule")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", cursor.getString(cursor.getColumnIndex("eventLocation")));

		exdates = DateTimeListEntity.parse(cursor.getString(cursor.getColumnIndex("exdate")), "UTC");
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", cursor.getString(cursor.getColumnIndex("exrule")));

		// The access-level column becomes PRIVACY and the availability column becomes VISIBILITY;
		// commit writes them back to the same columns.
		addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", cursor.getInt(cursor.getColumnIndex(EventColumns.eventAccessLevelColumn)));
		addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", cursor.getInt(cursor.getColumnIndex(EventColumns.availabilityColumn)));
		// UID is read from sync_data2 only on SDK 14 or later, which matches the version check in
		// commit and updateSync.
		if (Build.VERSION.SDK_INT >= 14)
		{
			uid = cursor.getString(cursor.getColumnIndex("sync_data2"));
			Log2.verbose("org.dmfs.calendar.Event", "loaded UID  " + uid);
		}

		// With a null eventStatus no STATUS entry is added, and commit then writes its default of
		// 1.
		if (!cursor.isNull(cursor.getColumnIndex("eventStatus")))
		{
			status = cursor.getInt(cursor.getColumnIndex("eventStatus"));
			// Only rows in state 2 that have status 0 are switched to status 1. statusForced makes
			// updateSync write eventStatus 1 as well.
			if (syncState == 2 && status == 0 && SyncAdapter.fixEventState)
			{
				statusForced = true;
				status = 1;
			}

			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
		}
		boolean allDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;

		addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", cursor.getInt(cursor.getColumnIndex("allDay")) != 0);

		// For all-day rows, start and end are flagged all-day, and so is each EXDATE or RDATE at
		// exactly 00:00:00 UTC; an entry at 00:30:00 UTC keeps its time.
		if (allDay)
		{
			start.allDay = true;
			if (end != null)
			{
				end.allDay = true;
			}
			for (Time time : (List<Time>) exdates)
			{
				if (time.hour == 0 && time.minute == 0 && time.second == 0 && "UTC".equals(time.timezone) && !time.allDay)
				{
					time.allDay = true;
				}
			}
			for (Time time : (List<Time>) rdates)
			{
				if (time.hour == 0 && time.minute == 0 && time.second == 0 && "UTC".equals(time.timezone) && !time.allDay)
				{
					time.allDay = true;
				}
			}
		}
		// switchTimezone keeps the instant and changes only the zone the fields are shown in, so
		// dtstart millis written later do not change.
		if (timezoneName != null && !allDay)
		{
			start.switchTimezone(timezoneName);
			if (end != null)
			{
				end.switchTimezone(timezoneName);
			}
		}

		try
		{
			int origInstanceTimeIndex = cursor.getColumnIndex("originalInstanceTime");
			// A recurrence id is built only for exception instances; without originalSyncId a
			// non-null originalInstanceTime is ignored.
			if (!cursor.isNull(origInstanceTimeIndex) && originalSyncId != null && originalSyncId.length() > 0)
			{
				recurrenceId = new ICalendarTime("UTC");
				recurrenceId.set(Long.parseLong(cursor.getString(origInstanceTimeIndex)));
				int origAllDayIndex = cursor.getColumnIndex("originalAllDay");
				// The instance counts as all-day when originalAllDay is non-zero, or when the
				// event is all-day and originalAllDay is empty.
				if ((allDay && TextUtils.isEmpty(cursor.getString(origAllDayIndex)) || cursor.getInt(origAllDayIndex) != 0))
				{
					if (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0)
					{
						// round to the nearest day
						int month = recurrenceId.month;
						int day = recurrenceId.monthDay;
						// Hours above 12 move to the next day: 23:00 on day 5 becomes day 6 at
						// 00:00, while 12:30 stays on day 5; normalize handles a day that passes
						// the month end.
						if (recurrenceId.hour > 12)
						{
							day += 1;
						}
						int year = recurrenceId.year;
						recurrenceId.clear("UTC");
						recurrenceId.set(day, month, year);
						recurrenceId.normalize(false);
					}
					recurrenceId.allDay = true;
				}
				Log2.verbose("org.dmfs.calendar.Event", "orig " + cursor.getString(origAllDayIndex) + " allday " + allDay + " origallday " + recurrenceId.allDay);
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				// IS_ORIG_ALLDAY is true only when the column equals 1, while the rounding above
				// accepts any non-zero value.
				addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", cursor.getInt(cursor.getColumnIndex("originalAllDay")) == 1);
			}
			else
			{
				// An exception row with no instance time gets no RECURRENCE_ID; its columns are
				// only logged.
				if (originalSyncId != null && originalSyncId.length() > 0)
				{
					Log2.verbose("org.dmfs.calendar.Event", "Invalid event found: Exception without exception time.\nSee below for details:");
					Log2.verbose("org.dmfs.calendar.Event", " ------------ start of event data ------------ ");
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						Log2.verbose("org.dmfs.calendar.Event",
							new StringBuilder(String.valueOf(cursor.getColumnName(i))).append(" : ").append(cursor.getString(i)).toString());
					}
					Log2.verbose("org.dmfs.calendar.Event", " ------------- end of event data ------------- ");
				}
				else if (!cursor.isNull(origInstanceTimeIndex) && cursor.getLong(origInstanceTimeIndex) == 0)
				{
					Log2.warn("org.dmfs.calendar.Event",
						"originalInstanceTime with value 0 detected! Event is: '" + cursor.getString(cursor.getColumnIndex("title")) + "'");
				}
			}
		}
		catch (NumberFormatException e)
		{
			// ignore
		}
	}


	/**
	 * A null date is ignored; otherwise the date is appended, dirty is set and syncState becomes
	 * 3, so the next commit writes the exdate column.
	 */
	public final void addExdate(Time newDate)
	{
		if (newDate != null)
		{
			// Creates and registers the list only once, so later calls reuse the same EXDATE
			// entry.
			if (exdates == null)
			{
				exdates = new ArrayList();
				addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
			}
			exdates.add(newDate);
			this.dirty = true;
			syncState = 3;
		}
	}


	public final void setUid(String uid)
	{
		this.uid = uid;
	}


	/**
	 * Does nothing when the new value equals hash; otherwise it updates the fields, and the
	 * provider row only when one exists (eventId not -1).
	 */
	@Override
	public final void updateSync(String rawValue, String value) throws IOException
	{
		if (!TextUtils.equals(hash, value))
		{
			this.hash = value;
			this.sourceUrl = rawValue;

			if (eventId != -1)
			{
				EventOperations operation = store.getEventOperationsById(eventId);
				ContentProviderOperation.Builder builder = operation.updateEvent(sourceUrl, hash, isRsvp());
				// Keeps the status raised in onCursorLoaded when the row is rewritten here.
				if (statusForced)
				{
					builder.withValue("eventStatus", 1);
				}
				if (Build.VERSION.SDK_INT >= 14 && uid != null)
				{
					builder.withValue("sync_data2", uid);
				}
				operation.commit();
			}
		}
	}


	@Override
	public final void preload(List attendees)
	{

	}


	/**
	 * Entries already present are not cleared, so parsing into a cursor-loaded event adds new
	 * values after the old ones, and commit uses the later values.
	 */
	@Override
	public final void parseFrom(Property remote) throws IOException, DataException, SyncException, MimeDirException, MimeDirFormatException,
		ParserException
	{
		if (remote instanceof AttendeeProperty)
		{
			AttendeeProperty entity = (AttendeeProperty) remote;
			hash = entity.getValue();
			sourceUrl = entity.getRawValue();

			loaded = true;
			dirty = true;

			// For a remote exception, its role becomes originalSyncId, which also switches
			// getRawValue to master@millis keys.
			if (entity.isRsvp())
			{
				originalSyncId = entity.getRole();
			}

			for (Property component : ((EntitySource) remote).getEntities())
			{
				addEntity(component);
			}
			uid = ((AttendeeProperty) remote).getCalendarAddress();
		}
		else
		{
			throw new IOException("incompatible syncclass");

		}
	}


	@Override
	public final boolean supports(int what)
	{
		// True only when what has no bit other than 2: 0 and 2 pass, 3 gives 2 & 3 = 2, not 3, so
		// it fails.
		return (what & 2) == what;
	}


	/**
	 * Collects every column from the entries, then deletes, updates or inserts the row; any
	 * Throwable is rethrown through sneakyThrow, so checked exceptions escape without a throws
	 * clause.
	 */
	@Override
	public final boolean commit(EntitySink calendar)
	{
		try
		{
			// A removed event is deleted at once, and eventId is reset to -1 so the object no
			// longer points at a row.
			if (deleted)
			{
				EventOperations operation = store.getEventOperationsById(eventId);
				operation.deleteEvent();
				operation.commit();
				dirty = false;
				deleted = false;
				eventId = -1;

				return true;
			}

			// Defaults for values with no entry: status 1, all flags false, integers 0 and strings
			// null, which clears those columns on write.
			int alarmCount = 0;
			Time start = null;
			Time end = null;
			String destination = null;
			String description = null;
			String location = null;
			String exdateString = null;
			String rdateString = null;
			String duration = null;
			String timezoneName = null;
			String rrule = null;
			String exrule = null;
			boolean allDay = false;
			boolean origAllDay = false;
			int privacy = 0;
			int visibility = 0;
			int status = 1;
			String organizer = null;

			// Each typed entry's copied flag is ORed into dirty and then cleared, so one change
			// marks the event dirty only once.
			for (Property entity : (ArrayList<Property>) entries)
			{
				if (entity instanceof ReminderEntity)
				{
					ReminderEntity alarm = (ReminderEntity) entity;
					// Reminders that are flagged or have action 4 do not count toward hasAlarm,
					// but flagged or modified reminders still force a write.
					if (!alarm.flagged && alarm.action != 4)
					{
						alarmCount++;
					}
					dirty |= alarm.modified || alarm.flagged;
				}
				else if (entity instanceof StringProperty)
				{
					StringProperty stringProperty = (StringProperty) entity;
					dirty |= stringProperty.copied;
					stringProperty.copied = false;

					// Entries are matched by key, and the TITLE text goes into the destination
					// local.
					if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(stringProperty.value))
					{
						description = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(stringProperty.value))
					{
						destination = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(stringProperty.value))
					{
						location = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(stringProperty.value))
					{
						exrule = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(stringProperty.value))
					{
						duration = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(stringProperty.value))
					{
						timezoneName = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(stringProperty.value))
					{
						rrule = stringProperty.text;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(stringProperty.value))
					{
						organizer = stringProperty.text;
					}
				}
				else if (entity instanceof SyncTimeListValue)
				{
					SyncTimeListValue timeListValue = (SyncTimeListValue) entity;
					dirty |= timeListValue.copied;
					timeListValue.copied = false;

					if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(timeListValue.value))
					{
						try
						{
							// An empty or null list leaves the string null, so the exdate or rdate
							// column is cleared.
							if (timeListValue.list != null && timeListValue.list.size() > 0)
							{
								exdateString = DateTimeListEntity.serialize(timeListValue.list, "UTC");
							}
						}
						catch (Exception e)
						{
							// The wrapped exception names sourceUrl so the failing event can be
							// found.
							throw (Exception) new Exception("could not serialize date-times in " + sourceUrl).initCause(e);
						}
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(timeListValue.value))
					{
						try
						{
							if (timeListValue.list != null && timeListValue.list.size() > 0)
							{
								rdateString = DateTimeListEntity.serialize(timeListValue.list, "UTC");
							}
						}
						catch (Exception e)
						{
							throw (Exception) new Exception("could not serialize date-times in " + sourceUrl).initCause(e);
						}
					}
				}
				else if (entity instanceof SyncTimeValue)
				{
					SyncTimeValue timeValue = (SyncTimeValue) entity;
					dirty |= timeValue.copied;
					timeValue.copied = false;

					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeValue.value))
					{
						start = timeValue.time;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timeValue.value))
					{
						end = timeValue.time;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeValue.value))
					{
						// A RECURRENCE_ID entry replaces the field, so a remote recurrence id wins
						// over the one read from the cursor.
						recurrenceId = timeValue.time;
					}
				}
				else if (entity instanceof SyncBoolValue)
				{
					SyncBoolValue syncBoolValue = (SyncBoolValue) entity;
					dirty |= syncBoolValue.copied;
					syncBoolValue.copied = false;

					if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(syncBoolValue.value))
					{
						allDay = syncBoolValue.flag;
					}

					else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(syncBoolValue.value))
					{
						origAllDay = syncBoolValue.flag;

					}
				}
				else if (entity instanceof NumberedProperty)
				{
					NumberedProperty numberedProperty = (NumberedProperty) entity;
					dirty |= numberedProperty.copied;
					numberedProperty.copied = false;

					if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(numberedProperty.value))
					{
						privacy = numberedProperty.number;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(numberedProperty.value))
					{
						status = numberedProperty.number;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(numberedProperty.value))
					{
						visibility = numberedProperty.number;
					}
				}

			}

			if (deleted)
			{
				EventOperations operation = store.getEventOperationsById(eventId);
				operation.deleteEvent();
				operation.commit();
				dirty = false;
				deleted = false;

				return true;
			}

			if (dirty)
			{
				EventOperations operation;
				ContentProviderOperation.Builder builder;

				// Exception instances are written under originalSyncId and all others under
				// sourceUrl.
				if (eventId != -1)
				{
					operation = store.getEventOperationsById(eventId);
					builder = operation.updateEvent(isRsvp() ? originalSyncId : sourceUrl, hash, isRsvp());
				}
				else
				{
					operation = store.getEventOperations(sourceUrl);
					builder = operation.insertEvent(isRsvp() ? originalSyncId : sourceUrl, hash, isRsvp());
				}

				// A missing start aborts the commit with an IOException, which reaches the caller
				// through sneakyThrow.
				if (start == null)
				{
					Log2.error("org.dmfs.calendar.Event", "no (valid) start value in " + sourceUrl);
					throw new IOException("no (valid) start value in " + sourceUrl);
				}
				builder.withValue("dtstart", start == null ? new Date().getTime() : start.toMillis(false));

				// Non-recurring events store dtend; recurring ones store a duration instead.
				if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdateString))
				{
					if (end == null)
					{
						// With neither end nor duration, all-day events last P1D and timed events
						// PT1S; with start 10:00 and "PT1H", end becomes 11:00.
						if (TextUtils.isEmpty(duration))
						{
							if (allDay)
							{
								duration = "P1D";
							}
							else
							{
								duration = "PT1S";
							}
						}
						Duration newDuration = new Duration();
						try
						{
							newDuration.parse(duration);
						}
						catch (ParseException e)
						{
							e.printStackTrace();
							newDuration = new Duration();
							if (allDay)
							{
								newDuration.days = 1;
							}
							else
							{
								newDuration.seconds = 1;
							}
						}
						end = new ICalendarTime("UTC");
						end.set(start.toMillis(false) + newDuration.getMillis());
					}
					builder.withValue("dtend", end.toMillis(false));
				}
				else
				{
					// The duration is derived from end minus start when only an end is known.
					if (duration == null && end != null)
					{
						Duration newDuration = new Duration();
						newDuration.set(end.toMillis(false) - start.toMillis(false));
						// If set reports weeks, they are folded into days, so 1 week and 1 day
						// becomes 8 days.
						if (newDuration.weeks != 0 && allDay)
						{
							newDuration.days += newDuration.weeks * 7;
							newDuration.weeks = 0;
						}
						// All-day durations drop their time part and round up when hours are at
						// least 12 or no whole day is left: 1 day 13 hours gives 2 days, 1 day 5
						// hours gives 1 day, 3 hours gives 1 day.
						if (allDay && (newDuration.hours != 0 || newDuration.minutes != 0 || newDuration.seconds != 0))
						{
							if (newDuration.hours >= 12 || newDuration.days == 0)
							{
								newDuration.days++;
							}
							newDuration.hours = 0;
							newDuration.minutes = 0;
							newDuration.seconds = 0;
						}
						if (newDuration.getMillis() <= 0 && allDay)
						{
							duration = "P1D";
						}
						else
						{
							duration = newDuration.toString();
						}
						Log2.verbose("org.dmfs.calendar.Event", new StringBuilder("created duration ").append(duration).toString());
					}
					else if (allDay && !TextUtils.isEmpty(duration))
					{
						try
						{
							Duration newDuration = new Duration();
							newDuration.parse(duration);
							newDuration.set(newDuration.getMillis());
							if (newDuration.hours >= 12)
							{
								newDuration.days++;
							}
							newDuration.hours = 0;
							newDuration.minutes = 0;
							newDuration.seconds = 0;
							newDuration.sign = 1;
							if (newDuration.weeks > 0)
							{
								newDuration.days += newDuration.weeks * 7;
								newDuration.weeks = 0;
							}
							if (newDuration.days == 0)
							{
								duration = "P0D";
							}
							else
							{
								duration = newDuration.toString();
							}
						}
						catch (ParseException e)
						{
							// An unparsable all-day duration becomes one day.
							duration = "P1D";
						}
						Log2.verbose("org.dmfs.calendar.Event", new StringBuilder("normalized duration ").append(duration).toString());
					}
					// Empty or negative durations fall back to the defaults: "-PT1H" on a timed
					// event becomes "PT1S".
					if (TextUtils.isEmpty(duration) || duration.contains("-"))
					{
						if (allDay)
						{
							duration = "P1D";
						}
						else
						{
							duration = "PT1S";
						}
					}
					builder.withValue("duration", duration);
				}

				builder.withValue("title", destination);
				builder.withValue("description", description);
				builder.withValue("rrule", rrule);
				builder.withValue("rdate", rdateString);
				builder.withValue("allDay", (allDay ? 1 : 0));
				Log2.verbose("org.dmfs.calendar.Event", "committing tz " + timezoneName);
				builder.withValue("eventTimezone", timezoneName);
				builder.withValue("eventLocation", location);
				builder.withValue(EventColumns.eventAccessLevelColumn, privacy);
				builder.withValue(EventColumns.availabilityColumn, visibility);
				builder.withValue("eventStatus", status);
				// Custom app columns are written only when attachment sync is on; the URI names
				// the row id, or for a row not yet inserted, the exception key or the source.
				if (SyncAdapter.attachmentSyncSupported)
				{
					if (hasExtendedAttributes)
					{
						// only set custom app data if we have any extended attribute
						builder.withValue("customAppPackage", SyncAdapter.packageName);

						if (eventId != -1)
						{
							builder.withValue("customAppUri", "org.dmfs.caldav.eventdetails.id:" + eventId);
						}
						else if (isRsvp())
						{
							builder.withValue("customAppUri", "org.dmfs.caldav.eventdetails.exceptionsource:" + originalSyncId + '@'
								+ recurrenceId.toMillis(false));
						}
						else
						{
							builder.withValue("customAppUri", "org.dmfs.caldav.eventdetails.source:" + sourceUrl);
						}
					}
					else
					{
						// unset custom app data if there's no extended attribute
						builder.withValue("customAppPackage", null);
						builder.withValue("customAppUri", null);
					}
				}
				if (Build.VERSION.SDK_INT >= 14 && uid != null)
				{
					builder.withValue("sync_data2", uid);
				}

				// hasAttendees ends true only if the scan reaches a non-empty attendee, and it
				// stops at the first one.
				boolean hasAttendees = false;

				for (Property entity : (ArrayList<Property>) entries)
				{
					if (!(entity instanceof AttendeeEntity))
					{
						continue;
					}
					// an attendee counts if it is not empty
					if (!(hasAttendees = !((AttendeeEntity) entity).isEmpty()))
					{
						continue;
					}
					// break out if we have one
					break;
				}

				builder.withValue("hasAttendeeData", hasAttendees);

				// The organizer entry is written only when it is non-empty and attendee sync is
				// on.
				if (!TextUtils.isEmpty(organizer) && SyncAdapter.syncAttendees)
				{
					Log2.verbose("org.dmfs.calendar.Event", "storing organizer " + organizer);
					builder.withValue("organizer", organizer);
				}
				else
				{
					// calendar must be a CalendarResourceHolder here. Without a usable organizer, the
					// calendar label becomes the organizer and hasAttendeeData is forced to 1.
					Log2.verbose("org.dmfs.calendar.Event", "storing organizer " + ((CalendarResourceHolder) calendar).getLabel());
					builder.withValue("organizer", ((CalendarResourceHolder) calendar).getLabel());
					builder.withValue("hasAttendeeData", 1);
				}

				// exdate and exrule are written on every commit, so null values clear them.
				builder.withValue("exdate", exdateString);
				builder.withValue("exrule", exrule);
				builder.withValue("hasAlarm", alarmCount > 0 ? 1 : 0);

				// Only exception instances get the original-instance columns.
				if (isRsvp())
				{
					// Exception instances without a recurrenceId get no originalInstanceTime.
					if (recurrenceId != null)
					{
						builder.withValue("originalInstanceTime", recurrenceId.toMillis(false));
					}
					builder.withValue("originalAllDay", origAllDay ? 1 : 0);
				}

				operation.commit();

				// Child builders are created after the event operation is committed and share its
				// batch; for a new event they point at it through getBackReference.
				EventBuilder eventBuilder;
				EventEditor attendeeEditor;

				for (Property entity : (ArrayList<Property>) entries)
				{
					if (entity instanceof ReminderEntity)
					{
						if (eventId != -1)
						{
							eventBuilder = store.getEventBuilder(eventId, operation.batch);
						}
						else
						{
							eventBuilder = store.getEventBuilder(-1, operation.batch);
							eventBuilder.setBackReference(operation.getBackReference());
						}

						((ReminderEntity) entity).setBuilder(eventBuilder);
					}
					else if (entity instanceof AttendeeEntity)
					{
						if (eventId != -1)
						{
							attendeeEditor = store.getEventEditor(eventId, operation.batch);
						}
						else
						{
							attendeeEditor = store.getEventEditor(-1, operation.batch);
							attendeeEditor.setBackReference(operation.getBackReference());
						}

						((AttendeeEntity) entity).setEditor(attendeeEditor);
					}
					else if (SyncAdapter.attachmentSyncSupported && entity instanceof ExtendedProperty)
					{
						((ExtendedProperty) entity).persist(operation);
					}
				}

				// Returns true after any write and false when nothing was dirty.
				dirty = false;

				return true;
			}

			return false;
		}
		catch (Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}


	/**
	 * Only sets the flag; the row is deleted by the next commit.
	 */
	public final void markRemoved()
	{
		this.deleted = true;
		Log2.verbose("org.dmfs.calendar.Event", "removing event " + getRawValue());
	}


	/**
	 * Reads the ids first, because onCursorLoaded needs originalSyncId and syncState, and queries
	 * the related rows only after the event values are loaded.
	 */
	@Override
	public final void onCursorAdded(Cursor cursor)
	{
		eventId = cursor.getLong(cursor.getColumnIndex("_id"));
		String sourceUrlBase64 = cursor.getString(cursor.getColumnIndex("_sync_id"));
		if (!TextUtils.isEmpty(sourceUrlBase64))
		{
			try
			{
				// The sync id is URL-safe Base64 without line wraps; a decode failure or a
				// non-http result leaves sourceUrl null, which later makes syncState 2.
				sourceUrl = new String(Base64.decode(sourceUrlBase64, Base64.URL_SAFE | Base64.NO_WRAP));
				if (!sourceUrl.startsWith("http"))
				{
					Log2.warn("org.dmfs.calendar.Event",
						"illegal source '" + sourceUrl + "' in calendar: " + cursor.getLong(cursor.getColumnIndex("calendar_id"))
							+ " - assuming new event");
					sourceUrl = null;
				}
			}
			catch (Exception ex)
			{
				Log2.warn("org.dmfs.calendar.Event",
					"illegal base-64 '" + sourceUrlBase64 + "' in calendar: " + cursor.getLong(cursor.getColumnIndex("calendar_id")) + " - assuming new event");
				sourceUrl = null;
			}
		}
		hash = cursor.getString(cursor.getColumnIndex(external.android.provider.Events.syncDataColumn));

		// This local hides the deleted field, which stays unchanged; the row's flag only affects
		// syncState.
		boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
		boolean isOrganizer = cursor.getInt(cursor.getColumnIndex(external.android.provider.Events.dirtyColumn)) != 0;

		String original = cursor.getString(cursor.getColumnIndex(EventColumns.originalSyncIdColumn));
		if (!TextUtils.isEmpty(original))
		{
			try
			{
				originalSyncId = new String(Base64.decode(original, Base64.URL_SAFE | Base64.NO_WRAP));
				// An exception instance takes its master's source, so both share sourceUrl.
				// getRawValue and getSyncKey tell them apart by appending the recurrence-id
				// millis.
				sourceUrl = originalSyncId;
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + original + " Source " + sourceUrl, e);
			}
		}

		// Deleted rows get 4, rows without a source get 2, rows whose dirty column is non-zero get
		// 3, and all others get 1; for example, a row that is not deleted, has a source and has a
		// dirty column of 0 gets 1.
		syncState = deleted ? 4 : TextUtils.isEmpty(sourceUrl) ? 2 : isOrganizer ? 3 : 1;

		onCursorLoaded(cursor);

		this.loaded = true;

		store.queryEvents(eventId, this);
		// hasException is read right after queryEvents, so only reminder rows delivered during
		// that call stop the default reminder.
		if (!hasException && SyncAdapter.addAppleDefaultAlarm)
		{
			entries.add(new ReminderEntity());
		}

		if (SyncAdapter.attachmentSyncSupported)
		{
			store.queryReminders(eventId, this);
		}
		if (SyncAdapter.syncAttendees)
		{
			store.queryChanges(eventId, this);
		}
	}


	@Override
	public final boolean matchesMask(int what)
	{
		// True only for masks within bits 1 and 4: 0, 1, 4 and 5 pass, and 2 fails.
		return (what & 5) == what;
	}


	@Override
	public final boolean isEqualTo(Property remote)
	{
		// Equal only in state 1, with the same key from getRawValue and the same hash.
		return syncState == 1 && isCompatibleWith(remote) && TextUtils.equals(hash, ((AttendeeProperty) remote).getValue());
	}


	@Override
	public final void onCursor(Cursor cursor)
	{
		// Each row becomes a reminder entry, and hasException records that at least one came in.
		ReminderEntity reminderEntity = new ReminderEntity(cursor);
		hasException = true;
		entries.add(reminderEntity);
	}


	@Override
	public final boolean isCompatibleWith(Property remote)
	{
		// Compares the keys from getRawValue, so an exception matches only when master id and
		// recurrence millis agree.
		return (remote instanceof AttendeeProperty) && TextUtils.equals(getRawValue(), remote.getRawValue());
	}


	@Override
	public final Property[] getEntities()
	{
		// Returns a new array, so changes to it do not touch entries.
		return (Property[]) entries.toArray(new Property[entries.size()]);
	}


	@Override
	public final String getName()
	{
		return hash;
	}


	@Override
	public final Property addEntity(Property element)
	{
		// The first matching type wins; an element of no listed type is not stored and null is
		// returned.
		Property result = null;

		if (element instanceof IntervalProperty)
		{
			result = new ReminderEntity(element);
			entries.add(result);
		}
		else if (element instanceof RecurrenceProperty)
		{
			result = new AttendeeEntity(element);
			entries.add(result);
		}
		else if (element instanceof AllDayProperty)
		{
			result = new SyncBoolValue(element);
			entries.add(result);
		}
		else if (element instanceof TimeProperty)
		{
			result = new SyncTimeValue(element);
			entries.add(result);
		}
		else if (element instanceof ListProperty)
		{
			result = new SyncTimeListValue(element);
			entries.add(result);
		}
		else if (element instanceof TextValueProperty)
		{
			result = new StringProperty(element);
			entries.add(result);
		}
		else if (element instanceof SequenceProperty)
		{
			result = new NumberedProperty(element);
			entries.add(result);
		}
		else if (element instanceof ManagedAttachment)
		{
			// Attachment types also set hasExtendedAttributes, so commit writes the custom app
			// columns.
			result = new ManagedAttachment(element);
			entries.add(result);
			this.hasExtendedAttributes = true;
		}
		else if (element instanceof LinkedAttachment)
		{
			result = new LinkedAttachment(element);
			entries.add(result);
			this.hasExtendedAttributes = true;
		}
		else if (element instanceof InlineAttachment)
		{
			result = new InlineAttachment(element);
			entries.add(result);
			hasExtendedAttributes = true;
		}

		return result;
	}


	@Override
	public final void onCursorChanged(Cursor cursor)
	{
		AttendeeEntity attendeeEntity = new AttendeeEntity(cursor);
		entries.add(attendeeEntity);

		// Each attendee row is compared with the row's organizer; one differing role is enough to
		// keep the flag set.
		hasOtherOrganizer |= organizer != null && !organizer.equalsIgnoreCase(attendeeEntity.getRole());
	}


	@Override
	public final String getRawValue()
	{
		// Exceptions are keyed as originalSyncId@recurrence millis. For example, a master id M
		// with an instance at 86400000 gives "M@86400000". When originalSyncId is set,
		// a missing recurrenceId gives "null" as the millis part.
		return isRsvp() ? new StringBuilder(String.valueOf(originalSyncId)).append("@")
			.append(recurrenceId == null ? "null" : String.valueOf(recurrenceId.toMillis(false))).toString() : sourceUrl;
	}


	@Override
	public final Property findEntity(Property element)
	{
		// Returns the first compatible entry, or null when none matches.
		Property result = null;

		for (Property entry : (ArrayList<Property>) entries)
		{
			if (entry.isCompatibleWith(element))
			{
				result = entry;
				break;
			}
		}

		return result;
	}


	@Override
	public final void onCursorRead(Cursor cursor)
	{
		ExtendedProperty entry;

		try
		{
			// A row that is not an extended attribute (null) is only logged, and an
			// IllegalArgumentException is logged and the row skipped.
			entry = ExtendedProperty.fromCursor(cursor);
			if (entry != null)
			{
				entries.add(entry);
				hasExtendedAttributes = true;
			}
			else
			{
				Log2.debug("org.dmfs.calendar.Event", "not an extended attribute " + cursor.getString(cursor.getColumnIndex("name")));
			}
		}
		catch (IllegalArgumentException e)
		{
			Log2.errorWithThrowable("org.dmfs.calendar.Event", "illegal extended attribute", e);
		}
	}


	@Override
	public final int getLength()
	{
		return syncState;
	}


	@Override
	public final void removeEntity(Property reminder)
	{
		// Reminders, attendees and extended properties are only flagged, so commit can act on
		// them; other entries are dropped, and elements not in entries are ignored.
		if (entries.contains(reminder) && reminder instanceof ReminderEntity)
		{
			((ReminderEntity) reminder).markRemoved();
		}
		else if (entries.contains(reminder) && reminder instanceof AttendeeEntity)
		{
			((AttendeeEntity) reminder).markRemoved();
		}
		else if (entries.contains(reminder) && reminder instanceof ExtendedProperty)
		{
			((ExtendedProperty) reminder).markDirty();
		}
		else if (entries.contains(reminder))
		{
			entries.remove(reminder);
		}
	}


	@Override
	public final boolean isValid()
	{
		return false;
	}


	@Override
	public final String getSyncKey()
	{
		return getRawValue();
	}


	@Override
	public final boolean isRsvp()
	{
		return !TextUtils.isEmpty(originalSyncId);
	}


	@Override
	public final String getRole()
	{
		return originalSyncId;
	}


	public final Time getOrphanRecurrenceId()
	{
		// Returns recurrenceId only in state 2 or 3, with an empty hash, no differing attendee
		// role and status 2; otherwise null.
		return (syncState == 3 || syncState == 2) && TextUtils.isEmpty(hash) && !hasOtherOrganizer && status == 2 ? recurrenceId : null;
	}


	/**
	 * Only changes syncState; unlike markRemoved, it does not make commit delete the row.
	 */
	public final void markDeleted()
	{
		this.syncState = 4;
	}


	@Override
	public final String getCalendarAddress()
	{
		return uid;
	}


	/**
	 * Rethrows the given throwable without having to declare checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		// The cast to T is erased, so nothing is checked at runtime and the original throwable is
		// thrown as is; the return type lets callers write throw sneakyThrow(t).
		throw (T) throwable;
	}
}
