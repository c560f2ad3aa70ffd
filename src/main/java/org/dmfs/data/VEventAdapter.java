/*
 * Adapts one VEVENT of a VCalendar to a list of typed sync values, keyed by a type prefix plus a
 * name, in both directions. Reading is lazy: the first call to getEntities, findEntity,
 * getTimezone, isRsvp, getCalendarAddress or getRawValue runs parse, which turns the event's
 * properties into values in the inherited entities list. Values from a local event come in through
 * parseFrom, addEntity and wrap, which mark the adapter dirty. commit then writes the collected
 * values back into the VEVENT and clears the dirty flag. The event is identified by its source,
 * extended by its RECURRENCE-ID in milliseconds when it has one.
 */
package org.dmfs.data;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.calendar.InlineAttachment;
import org.dmfs.calendar.LinkedAttachment;
import org.dmfs.calendar.ManagedAttachment;
import org.dmfs.calendar.NumberedProperty;
import org.dmfs.calendar.StringProperty;
import org.dmfs.calendar.SyncBoolValue;
import org.dmfs.calendar.SyncTimeListValue;
import org.dmfs.calendar.SyncTimeValue;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AllDayProperty;
import org.dmfs.properties.typed.AttendeeProperty;
import org.dmfs.properties.typed.IntervalProperty;
import org.dmfs.properties.typed.ListProperty;
import org.dmfs.properties.typed.RecurrenceProperty;
import org.dmfs.properties.typed.SequenceProperty;
import org.dmfs.properties.typed.TextValueProperty;
import org.dmfs.properties.typed.TimeProperty;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;

/**
 * Exposes one VEVENT of an iCalendar object as sync values with the keys and value sets of the calendar provider: a master event or, with a
 * RECURRENCE-ID, one of its exceptions.
 */
public final class VEventAdapter extends BaseEntityAdapter implements AttendeeProperty
{
	/**
	 * Tag of the warnings logged through Log2.
	 */
	private final static String TAG = "org.dmfs.data.VEventAdapter";
	/**
	 * Each sync value key is one of these prefixes plus a name, e.g. TEXT + "TITLE"; commit strips
	 * the prefix with substring(TEXT.length()) to get the iCalendar name back.
	 */
	private final static String TEXT = "org.dmfs.sync.entities.calendar.SyncTextValue:";
	private final static String TIME = "org.dmfs.sync.entities.calendar.SyncTimeValue:";
	private final static String LIST = "org.dmfs.sync.entities.calendar.SyncTimeListValue:";
	private final static String BOOL = "org.dmfs.sync.entities.calendar.SyncBoolValue:";
	private final static String INT = "org.dmfs.sync.entities.calendar.SyncIntValue:";
	private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * CLASS values by access level of the provider (0 default, 1 confidential, 2 private, 3 public).
	 */
	private final static String[] CLASSES = { null, "CONFIDENTIAL", "PRIVATE", "PUBLIC" };

	/**
	 * STATUS values by event status of the provider.
	 */
	private final static String[] STATES = { "TENTATIVE", "CONFIRMED", "CANCELLED" };

	/**
	 * TRANSP values by availability of the provider.
	 */
	private final static String[] TRANSPARENCIES = { "OPAQUE", "TRANSPARENT" };

	private final VCalendar calendar;
	private final VEvent event;
	private final String source;
	private final String etag;
	/**
	 * Returned by getLength and passed to each AttendeeValue and AlarmSyncEntity built in parse.
	 */
	private int status;
	/**
	 * Set before parse does any work, so parse runs at most once, even when it stops early for a
	 * missing DTSTART.
	 */
	private boolean parsed = false;
	/**
	 * Set whenever values are added or removed; commit writes only while it is true, and isValid
	 * is false while it is true.
	 */
	private boolean dirty = false;
	/**
	 * Null for a master event; when set, getRawValue appends its milliseconds to the source.
	 */
	private Time recurrenceId;
	private String timezone;
	private boolean allDay = false;


	/**
	 * Wrap a VEVENT of the server.
	 * 
	 * @param source
	 *            The URL of the resource.
	 * @param etag
	 *            The ETag of the resource.
	 * @param status
	 *            The sync state of the resource.
	 */
	public VEventAdapter(VCalendar calendar, VEvent event, String source, String etag, int status)
	{
		// The server constructor parses nothing; the VEVENT is read on first access through
		// parse().
		this.calendar = calendar;
		this.event = event;
		this.source = source;
		this.etag = etag;
		this.status = status;
	}


	/**
	 * Create a new VEVENT in the given calendar from a local event.
	 */
	public VEventAdapter(Property local, VCalendar calendar) throws IOException, DataException
	{
		// Only AttendeeProperty locals are accepted; parseFrom repeats the check and also casts
		// local to EntitySource.
		if (!(local instanceof AttendeeProperty))
		{
			throw new IOException("incompatible syncClass");
		}
		AttendeeProperty event = (AttendeeProperty) local;
		this.calendar = calendar;
		this.event = new VEvent();
		// For a VEventAdapter local, getRole returns the bare source while getRawValue adds "@"
		// and milliseconds when it has a RECURRENCE-ID, so this picks the key without that suffix.
		this.source = event.isRsvp() ? event.getRole() : event.getRawValue();
		this.etag = event.getValue();
		// A new event keeps status 6 until markUnchanged sets 1; isValid returns false while
		// status is 6.
		this.status = 6;
		// Marked as parsed so parse() never reads the still empty VEVENT; all values come from
		// parseFrom instead.
		this.parsed = true;
		calendar.addComponent(this.event);
		parseFrom(local);
	}


	/**
	 * Casts without a check, so a property that is no TextEntity throws ClassCastException.
	 */
	private static String text(MimeDirEntity property)
	{
		return ((TextEntity) property).getValue();
	}


	private static int indexOf(String[] values, String value)
	{
		for (int i = 0; i < values.length; ++i)
		{
			// Null entries such as CLASSES[0] never match, and a null value matches nothing, so
			// both give -1.
			if (values[i] != null && values[i].equalsIgnoreCase(value))
			{
				return i;
			}
		}
		return -1;
	}


	private void parse()
	{
		if (parsed)
		{
			return;
		}
		parsed = true;
		Time start = null;
		Time end = null;
		String organizer = null;
		List rrules = new ArrayList();
		List exdates = new ArrayList();
		List rdates = new ArrayList();
		List attendees = new ArrayList();
		for (Object o : event.getEntities())
		{
			MimeDirEntity property = (MimeDirEntity) o;
			// Locale.ENGLISH keeps the upper-casing of names like "description" independent of the
			// device locale.
			String name = property.getName().toUpperCase(Locale.ENGLISH);
			if ("DTSTART".equals(name))
			{
				start = ((DateTimeEntity) property).getTime();
			}
			else if ("DTEND".equals(name))
			{
				end = ((DateTimeEntity) property).getTime();
			}
			else if ("DURATION".equals(name))
			{
				addTextValue(TEXT + "DURATION", text(property));
			}
			else if ("SUMMARY".equals(name))
			{
				addTextValue(TEXT + "TITLE", text(property));
			}
			else if ("DESCRIPTION".equals(name) || "LOCATION".equals(name))
			{
				addTextValue(TEXT + name, text(property));
			}
			else if ("RRULE".equals(name))
			{
				// Several RRULE lines are collected and later joined with newlines into one value;
				// commit splits them again.
				rrules.add(text(property));
			}
			else if ("EXRULE".equals(name))
			{
				addTextValue(TEXT + "EXRULE", text(property));
			}
			else if ("EXDATE".equals(name))
			{
				// EXDATE lines may repeat; their times are merged into one list, as for RDATE
				// below.
				exdates.addAll(((DateTimeListEntity) property).getTimeList());
			}
			else if ("RDATE".equals(name))
			{
				rdates.addAll(((DateTimeListEntity) property).getTimeList());
			}
			else if ("RECURRENCE-ID".equals(name))
			{
				recurrenceId = ((DateTimeEntity) property).getTime();
				addTimeValue(TIME + "RECURRENCE_ID", recurrenceId);
				// Records whether the original occurrence was all-day, taken from the
				// RECURRENCE-ID's own allDay flag.
				entities.add(new SyncBoolValue(BOOL + "IS_ORIG_ALLDAY", recurrenceId.allDay));
			}
			else if ("UID".equals(name))
			{
				uid = text(property);
			}
			else if ("ORGANIZER".equals(name))
			{
				// An EMAIL parameter wins; only without it is the value used, with a mailto:
				// scheme stripped.
				organizer = ((TextEntity) property).getParameter("EMAIL");
				if (TextUtils.isEmpty(organizer))
				{
					organizer = text(property);
					Matcher matcher = MAILTO_PATTERN.matcher(organizer);
					if (matcher.find())
					{
						organizer = matcher.group(1);
					}
				}
				addTextValue(TEXT + "ORGANIZER", organizer);
			}
			else if ("CLASS".equals(name))
			{
				// An unknown CLASS gives -1, clamped to 0; "PRIVATE" gives 2.
				addIntValue(INT + "PRIVACY", Math.max(0, indexOf(CLASSES, text(property))));
			}
			else if ("STATUS".equals(name) && indexOf(STATES, text(property)) >= 0)
			{
				addIntValue(INT + "STATUS", indexOf(STATES, text(property)));
			}
			else if ("TRANSP".equals(name))
			{
				// An unknown TRANSP gives -1, clamped to 0, the index of OPAQUE.
				addIntValue(INT + "VISIBILITY", Math.max(0, indexOf(TRANSPARENCIES, text(property))));
			}
			else if ("ATTENDEE".equals(name))
			{
				attendees.add(property);
			}
			else if ("ATTACH".equals(name))
			{
				TextEntity attach = (TextEntity) property;
				// A MANAGED-ID parameter makes a managed attachment, otherwise VALUE=BINARY makes
				// an inline one and anything else a linked one.
				entities.add(attach.getParameter("MANAGED-ID") != null ? new ManagedAttachment(attach) : "BINARY".equalsIgnoreCase(attach
					.getParameter("VALUE")) ? new InlineAttachment(attach) : new LinkedAttachment(attach));
			}
		}
		// Without DTSTART the values already added by the loop stay, but times, timezone, RRULE,
		// EXDATE, RDATE, attendees and alarms are all dropped.
		if (start == null)
		{
			Log2.warn(TAG, "VEVENT without DTSTART in " + source);
			return;
		}
		allDay = start.allDay;
		// All-day events are stored with the UTC timezone; getTimezone reports null for them.
		timezone = allDay ? Time.TIMEZONE_UTC : start.timezone;
		addTimeValue(TIME + "START", start);
		if (end != null)
		{
			addTimeValue(TIME + "END", end);
		}
		addTextValue(TEXT + "TIMEZONE", timezone);
		entities.add(new SyncBoolValue(BOOL + "IS_ALLDAY", allDay));
		if (!rrules.isEmpty())
		{
			addTextValue(TEXT + "RRULE", TextUtils.join("\n", rrules));
		}
		if (!exdates.isEmpty())
		{
			addTimeListValue(LIST + "EXDATE", exdates);
		}
		if (!rdates.isEmpty())
		{
			addTimeListValue(LIST + "RDATE", rdates);
		}
		for (Object attendee : attendees)
		{
			// Attendees are built after the loop so each gets the organizer even when ORGANIZER
			// follows the ATTENDEE lines.
			entities.add(new AttendeeValue((TextEntity) attendee, organizer, status));
		}
		long startMillis = start.toMillis(false);
		// Without DTEND the alarms get an end equal to the start.
		long endMillis = end == null ? startMillis : end.toMillis(false);
		for (Object alarm : event.getComponents(VAlarm.class))
		{
			try
			{
				entities.add(new AlarmSyncEntity(event, (VAlarm) alarm, status, startMillis, endMillis));
			}
			catch (Exception e)
			{
				// A failing alarm is logged and skipped, so the rest of the event still loads.
				Log2.warn(TAG, "ignoring alarm in " + source + ": " + e.getMessage());
			}
		}
	}


	/**
	 * Keep the ATTACH lines of the server's version of this event: the local side only lists them, with no content to write back.
	 */
	void keepAttachments(VEventAdapter server)
	{
		// Copies the server's ATTACH entities into this VEVENT; existing ATTACH lines here are not
		// removed first.
		for (Object attach : server.event.getEntities("ATTACH"))
		{
			event.addEntity((MimeDirEntity) attach);
		}
	}


	@Override
	public String getValue()
	{
		return etag;
	}


	@Override
	public void setUid(String uid)
	{
		// Replaces the VEVENT's UID and the cached uid together, so getCalendarAddress returns the
		// new value.
		event.setEntity(VEvent.createTextEntity("", "UID", uid));
		this.uid = uid;
	}


	@Override
	public String getTimezone()
	{
		parse();
		// Returns null for all-day and UTC events, e.g. a timezone of "Europe/Berlin" is returned
		// as is.
		return allDay || Time.TIMEZONE_UTC.equals(timezone) ? null : timezone;
	}


	@Override
	public void markUnchanged()
	{
		// Status 1 with dirty cleared makes isValid return true.
		status = 1;
		dirty = false;
	}


	@Override
	public void updateSync(String syncId, String version)
	{
	}


	@Override
	public void preload(List<Property> batch)
	{
	}


	@Override
	public void parseFrom(Property local) throws IOException, DataException
	{
		if (!(local instanceof AttendeeProperty))
		{
			throw new IOException("incompatible syncclass");
		}
		// Each local value goes through wrap, which drops types it doesn't know.
		for (Property value : ((EntitySource) local).getEntities())
		{
			wrap(value);
		}
		String localUid = ((AttendeeProperty) local).getCalendarAddress();
		// An empty local uid keeps the one already held.
		if (!TextUtils.isEmpty(localUid))
		{
			uid = localUid;
		}
		// Set even when no value was wrapped, so the next commit writes at least DTSTAMP.
		dirty = true;
	}


	/**
	 * Write the values into the VEVENT.
	 */
	@Override
	public boolean commit(EntitySink sink) throws InstantiationException
	{
		// A clean adapter writes nothing and returns false.
		if (!dirty)
		{
			return false;
		}
		// Start, end and duration are only gathered here, because the all-day flag and timezone
		// they depend on may come later in the list.
		Time start = null;
		Time end = null;
		String duration = null;
		for (Object o : entities)
		{
			Property value = (Property) o;
			String key = value.getRawValue();
			if (value instanceof SyncTimeValue)
			{
				Time time = ((SyncTimeValue) value).time;
				if ((TIME + "START").equals(key))
				{
					start = time;
				}
				else if ((TIME + "END").equals(key))
				{
					end = time;
				}
				else if ((TIME + "RECURRENCE_ID").equals(key) && time != null)
				{
					recurrenceId = time;
					event.setEntity(VEvent.createTimeEntity("", "RECURRENCE-ID", time));
				}
			}
			else if (value instanceof SyncBoolValue && (BOOL + "IS_ALLDAY").equals(key))
			{
				allDay = ((SyncBoolValue) value).flag;
			}
			else if (value instanceof StringProperty)
			{
				String text = ((StringProperty) value).text;
				// An empty text is skipped, so it never clears the existing property.
				if (TextUtils.isEmpty(text))
				{
					continue;
				}
				if ((TEXT + "TITLE").equals(key))
				{
					event.setEntity(VEvent.createTextEntity("", "SUMMARY", text));
				}
				else if ((TEXT + "DESCRIPTION").equals(key) || (TEXT + "LOCATION").equals(key) || (TEXT + "EXRULE").equals(key))
				{
					event.setEntity(VEvent.createTextEntity("", key.substring(TEXT.length()), text));
				}
				else if ((TEXT + "DURATION").equals(key))
				{
					duration = text;
				}
				else if ((TEXT + "TIMEZONE").equals(key))
				{
					timezone = text;
				}
				else if ((TEXT + "RRULE").equals(key))
				{
					// All RRULE lines are replaced, one per newline-separated rule, reversing the
					// join done in parse.
					event.removeEntities("RRULE");
					for (String rrule : text.split("\n"))
					{
						event.addEntity(VEvent.createTextEntity("", "RRULE", rrule));
					}
				}
				else if ((TEXT + "ORGANIZER").equals(key) && text.contains("@"))
				{
					event.setEntity(VEvent.createTextEntity("", "ORGANIZER", "mailto:" + text));
				}
			}
			else if (value instanceof SyncTimeListValue)
			{
				List times = ((SyncTimeListValue) value).list;
				if (times != null && !times.isEmpty() && ((LIST + "EXDATE").equals(key) || (LIST + "RDATE").equals(key)))
				{
					event.setEntity(VEvent.createTimeListEntity("", key.substring(LIST.length()), times));
				}
			}
			else if (value instanceof NumberedProperty)
			{
				int number = ((NumberedProperty) value).number;
				// Privacy 0 writes no CLASS, so the VEVENT keeps whatever CLASS it had; 2 writes
				// PRIVATE.
				if ((INT + "PRIVACY").equals(key) && number > 0 && number < CLASSES.length)
				{
					event.setEntity(VEvent.createTextEntity("", "CLASS", CLASSES[number]));
				}
				else if ((INT + "STATUS").equals(key) && number >= 0 && number < STATES.length)
				{
					event.setEntity(VEvent.createTextEntity("", "STATUS", STATES[number]));
				}
				else if ((INT + "VISIBILITY").equals(key) && number >= 0 && number < TRANSPARENCIES.length)
				{
					event.setEntity(VEvent.createTextEntity("", "TRANSP", TRANSPARENCIES[number]));
				}
			}
			else if (value instanceof AttendeeValue)
			{
				// Attendees are added, not set, and only when getUntil() is non-null.
				if (((AttendeeValue) value).getUntil() != null)
				{
					event.addEntity(((AttendeeValue) value).toEntity());
				}
			}
			else if (value instanceof AlarmSyncEntity)
			{
				((AlarmSyncEntity) value).pushChanges();
			}
		}
		if (start != null)
		{
			// For all-day events both times are flagged all-day and no timezone switch is made.
			if (allDay)
			{
				start.allDay = true;
				if (end != null)
				{
					end.allDay = true;
				}
			}
			else if (timezone != null && !timezone.equals(start.timezone))
			{
				start.switchTimezone(timezone);
				if (end != null)
				{
					end.switchTimezone(timezone);
				}
			}
			event.setEntity(VEvent.createTimeEntity("", "DTSTART", start));
			// DTEND wins; DURATION is written only when there is no end.
			if (end != null)
			{
				event.setEntity(VEvent.createTimeEntity("", "DTEND", end));
			}
			else if (!TextUtils.isEmpty(duration))
			{
				event.setEntity(VEvent.createTextEntity("", "DURATION", duration));
			}
		}
		// DTSTAMP is set to the current UTC time on each commit that writes.
		Time now = new Time(Time.TIMEZONE_UTC);
		now.setToNow();
		event.setEntity(VEvent.createTimeEntity("", "DTSTAMP", now));
		dirty = false;
		return true;
	}


	@Override
	public boolean matchesMask(int flags)
	{
		// True only when flags has no bits but those of 5: 4 and 5 pass, 2 and 6 fail, 0 passes.
		return (flags & 5) == flags;
	}


	@Override
	public Property[] getEntities()
	{
		parse();
		// parse() runs first so a server event's values exist before they are copied out.
		return (Property[]) entities.toArray(new Property[entities.size()]);
	}


	@Override
	public Property addEntity(Property value) throws IOException
	{
		return wrap(value);
	}


	private Property wrap(Property value) throws IOException
	{
		// The first matching type wins, so the order of these checks matters for a value
		// implementing several interfaces; an unmatched value gives null and leaves dirty
		// unchanged.
		Property result = null;
		if (value instanceof IntervalProperty)
		{
			result = new AlarmSyncEntity(value, event);
		}
		else if (value instanceof RecurrenceProperty)
		{
			result = new AttendeeValue(value);
		}
		else if (value instanceof AllDayProperty)
		{
			result = new SyncBoolValue(value);
		}
		else if (value instanceof TimeProperty)
		{
			result = new SyncTimeValue(value);
		}
		else if (value instanceof ListProperty)
		{
			result = new SyncTimeListValue(value);
		}
		else if (value instanceof TextValueProperty)
		{
			result = new StringProperty(value);
		}
		else if (value instanceof SequenceProperty)
		{
			result = new NumberedProperty(value);
		}
		if (result != null)
		{
			entities.add(result);
			dirty = true;
		}
		return result;
	}


	@Override
	public Property findEntity(Property value)
	{
		parse();
		for (Object o : entities)
		{
			// Returns the first compatible value, or null when none matches.
			if (((Property) o).isCompatibleWith(value))
			{
				return (Property) o;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Property value)
	{
		// Marks dirty only when something was actually removed.
		dirty |= entities.remove(value);
	}


	@Override
	public String getSyncKey()
	{
		return getRawValue();
	}


	@Override
	public boolean isRsvp()
	{
		parse();
		// True only for an event with a RECURRENCE-ID.
		return recurrenceId != null;
	}


	@Override
	public String getRole()
	{
		return source;
	}


	@Override
	public String getCalendarAddress()
	{
		parse();
		// parse() runs first so the UID of a server event has been read.
		return uid;
	}


	@Override
	public boolean supports(int feature)
	{
		// True only for features using no bit but 1: 1 and 0 pass, 2 fails.
		return (feature & 1) == feature;
	}


	@Override
	public boolean isEqualTo(Property local)
	{
		// Needs the local's getLength() to be 1, the same raw value and the local's getValue() to
		// equal this ETag; two null ETags count as equal.
		return local.getLength() == 1 && isCompatibleWith(local) && TextUtils.equals(etag, local.getValue());
	}


	@Override
	public boolean isCompatibleWith(Property local)
	{
		// Two null raw values count as equal.
		return local instanceof AttendeeProperty && TextUtils.equals(getRawValue(), local.getRawValue());
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getRawValue()
	{
		// An exception's key is e.g. "/cal/a.ics@3600000"; a master event's key is the source
		// alone.
		return isRsvp() ? source + "@" + recurrenceId.toMillis(false) : source;
	}


	@Override
	public int getLength()
	{
		// Returns the sync status passed in or set, not a size.
		return status;
	}


	@Override
	public boolean isValid()
	{
		// False while uncommitted changes exist or while the event is still new.
		return !dirty && status != 6;
	}
}
