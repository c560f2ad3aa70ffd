/*
 * Wraps one CalDAV iCalendar resource as a sync property whose categories are adapters for its
 * VEVENTs and VTODOs. A resource already on the server is downloaded lazily by load when
 * getCategories or getEntities first needs it; parseFrom rebuilds the calendar from a local
 * entity, reusing the server's UID and the attachments of matching events. commit then deletes,
 * creates or overwrites the resource, adds a VTIMEZONE for each zone used, and passes the new URL
 * and ETag to the local twin through updateSync. isValid drops the loaded calendar when nothing is
 * pending, so the next access downloads it again.
 */
package org.dmfs.data;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.StringPair;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.ICalendarComponent;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTimezone;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AttendeeProperty;
import org.dmfs.properties.typed.CategoriesProperty;
import org.dmfs.properties.typed.OrganizerProperty;
import org.dmfs.sync.EntityException;
import org.dmfs.util.ETags;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;

/**
 * One iCalendar resource of a CalDAV collection: a VEVENT or VTODO with all its exceptions. The resource is downloaded when its entities are first
 * needed.
 */
public final class CalendarEntity implements CategoriesProperty, EntitySource
{
	private final static String TAG = "org.dmfs.data.CalendarEntity";

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, as Calendar.SUNDAY is 1.
	 */
	private final static String[] WEEKDAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	private final CalDavClient client;
	private String url;
	private String etag;

	/**
	 * 1 unchanged, 3 changed, 4 deleted, 5 present, 6 to be created.
	 */
	private int state;

	/**
	 * Null means not loaded yet; load and isValid rely on this.
	 */
	private VCalendar calendar;
	private final List<BaseEntityAdapter> children = new ArrayList<BaseEntityAdapter>();

	/**
	 * The local twin whose version has to be stored on the server.
	 */
	private Property local;

	/**
	 * Set by remove and cleared by the next commit, which then deletes instead of uploading.
	 */
	private boolean removed = false;

	/**
	 * The UID of the resource on the server.
	 */
	private String serverUid;


	/**
	 * Create an entity for a resource on the server.
	 */
	public CalendarEntity(CalDavClient client, String url, String etag, int state)
	{
		this.client = client;
		this.url = url;
		this.etag = etag;
		this.state = state;
	}


	/**
	 * Create a new resource from a local entity.
	 */
	public CalendarEntity(Property local, CalDavClient client) throws IOException, InstantiationException, DataException
	{
		this.client = client;
		this.url = local.getRawValue();
		// State 6 is set before parseFrom so that it neither downloads anything nor changes the
		// state; a null URL is resolved from the UID at commit.
		this.state = 6;
		parseFrom(local);
	}


	private void load() throws IOException
	{
		// Nothing to fetch when already loaded, without a URL, or for a resource deleted on the
		// server (state 4).
		if (calendar != null || url == null || state == 4)
		{
			return;
		}
		calendar = client.downloadCalendar(url);
		if (calendar == null)
		{
			Log2.warn(TAG, "no data for " + url);
			return;
		}
		// A known ETag is kept; only a missing one is taken from the download.
		if (TextUtils.isEmpty(etag))
		{
			etag = calendar.getEtag();
		}
		for (Object event : calendar.getComponents(VEvent.class))
		{
			// Each adapter gets the resource's URL, ETag and state.
			children.add(new VEventAdapter(calendar, (VEvent) event, url, etag, state));
		}
		for (Object todo : calendar.getComponents(VTodo.class))
		{
			children.add(new VTodoAdapter(calendar, (VTodo) todo, url, etag, state));
		}
	}


	/**
	 * Replace the content of this resource by the given local entity.
	 */
	@Override
	public void parseFrom(Property local) throws IOException, InstantiationException, DataException
	{
		if (!(local instanceof CategoriesProperty))
		{
			throw new IOException("incompatible syncClass");
		}
		this.local = local;
		// Loading first lets an existing resource keep its server UID; new or deleted resources
		// skip the download.
		if (state != 6 && state != 4 && url != null)
		{
			// keep the UID of the resource on the server
			load();
			serverUid = uidOf(calendar);
		}
		// The old children are kept only to find twins whose attachments survive; the rest are
		// replaced by the local content.
		List<BaseEntityAdapter> server = new ArrayList<BaseEntityAdapter>(children);
		children.clear();
		calendar = new VCalendar();
		calendar.addEntity(VCalendar.createTextEntity("", "VERSION", "2.0"));
		calendar.addEntity(VCalendar.createTextEntity("", "PRODID", "-//org.dmfs//sync//EN"));
		for (Object child : ((CategoriesProperty) local).getCategories())
		{
			Property localChild = (Property) child;
			// Local instances in state 4 are left out, so they vanish from the uploaded resource.
			if (localChild.getLength() == 4)
			{
				// a deleted instance
				continue;
			}
			// OrganizerProperty children become VTODOs, AttendeeProperty children VEVENTs;
			// children of other types are dropped.
			if (localChild instanceof OrganizerProperty)
			{
				children.add(new VTodoAdapter(localChild, calendar));
			}
			else if (localChild instanceof AttendeeProperty)
			{
				VEventAdapter event = new VEventAdapter(localChild, calendar);
				for (BaseEntityAdapter twin : server)
				{
					// Each compatible server event passes its attachments in turn, not just the
					// first.
					if (twin instanceof VEventAdapter && ((VEventAdapter) twin).isCompatibleWith(localChild))
					{
						event.keepAttachments((VEventAdapter) twin);
					}
				}
				children.add(event);
			}
		}
		if (TextUtils.isEmpty(etag))
		{
			// the version the local side has seen
			etag = local.getValue();
		}
		// a resource that is gone from the server is created again
		state = state == 6 || state == 4 ? 6 : 3;
	}


	@Override
	public boolean commit(EntitySink sink) throws IOException, InstantiationException
	{
		// A pending removal is handled first and alone; true means a DELETE was sent, false that
		// there was no URL or the resource is already gone (state 4).
		if (removed)
		{
			removed = false;
			if (url != null && state != 4)
			{
				client.deleteResource(url);
				return true;
			}
			return false;
		}
		// Only an entity prepared by parseFrom, in state 3 or 6, has anything to upload.
		if (local == null || state != 3 && state != 6)
		{
			return false;
		}

		// UID order: the server's, then the first non-empty child UID, then a random UUID; all
		// children get the same UID so the event and its exceptions stay one resource.
		String uid = serverUid;
		for (BaseEntityAdapter child : children)
		{
			if (uid == null && !TextUtils.isEmpty(child.uid))
			{
				uid = child.uid;
			}
		}
		if (uid == null)
		{
			uid = UUID.randomUUID().toString();
		}
		// The set drops duplicate zone ids and keeps first-seen order; UTC and null zones get no
		// VTIMEZONE.
		Set<String> timezones = new LinkedHashSet<String>();
		for (BaseEntityAdapter child : children)
		{
			child.setUid(uid);
			child.commit(sink);
			if (child.getTimezone() != null && !"UTC".equals(child.getTimezone()))
			{
				timezones.add(child.getTimezone());
			}
		}
		for (String timezone : timezones)
		{
			calendar.addComponent(timezone(timezone));
		}

		if (state == 6)
		{
			// A new resource without a URL is named after its UID, e.g. "<uid>.ics"; the URL
			// returned by the server wins over the requested one.
			String newUrl = url != null ? url : client.resolveUrl(uid + ".ics");
			StringPair result = client.createEvent((CalendarResourceHolder) sink, newUrl, calendar);
			// Without an ETag in the answer the creation counts as failed.
			if (result == null || result.second == null)
			{
				throw new IOException("could not store new resource " + newUrl);
			}
			url = result.first != null ? result.first : newUrl;
			etag = ETags.normalize(result.second);
		}
		else
		{
			// The old ETag is sent with the PUT; a null result means the upload failed.
			etag = ETags.normalize(client.putCalendar(url, etag, calendar));
			if (etag == null)
			{
				throw new IOException("could not store " + url);
			}
		}
		((CategoriesProperty) local).setValue(uid);
		((EntitySource) local).updateSync(url, etag);
		// After a successful upload the children are marked unchanged and local is cleared, so a
		// second commit returns false.
		for (BaseEntityAdapter child : children)
		{
			child.markUnchanged();
		}
		state = 1;
		local = null;
		return true;
	}


	/**
	 * Returns the UID of the first VEVENT or VTODO of the given calendar.
	 */
	private static String uidOf(VCalendar calendar)
	{
		if (calendar != null)
		{
			// VEVENTs are searched before VTODOs; the first component with a UID decides.
			for (Class<?> type : new Class<?>[] { VEvent.class, VTodo.class })
			{
				for (Object component : calendar.getComponents(type))
				{
					MimeDirEntity uid = ((ICalendarComponent) component).getEntity("UID");
					if (uid != null)
					{
						return ((TextEntity) uid).getValue();
					}
				}
			}
		}
		return null;
	}


	/**
	 * Returns a VTIMEZONE for the given time zone: one observance for each offset change of the current year, repeated every year since 1970 on the
	 * same weekday of the month (the last one if it falls in the last week of the month), or one STANDARD observance if the offset doesn't change.
	 */
	private static ICalendarComponent timezone(String id)
	{
		TimeZone zone = TimeZone.getTimeZone(id);
		VTimezone timezone = new VTimezone();
		timezone.addEntity(VTimezone.createTextEntity("", "TZID", id));
		// wall clock times are computed in a UTC calendar
		Calendar wallClock = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		// Midnight of 1 January of the current year, in UTC.
		wallClock.set(wallClock.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		wallClock.set(Calendar.MILLISECOND, 0);
		long start = wallClock.getTimeInMillis();
		int offset = zone.getOffset(start);
		boolean changes = false;
		// offsets change at full quarter hours
		for (long time = start; time < start + 365L * 86400000L; time += 900000L)
		{
			int next = zone.getOffset(time);
			if (next != offset)
			{
				// Adding the old offset gives the local wall time just before the change; e.g. a
				// change at 01:00 UTC from +1h shows 02:00.
				wallClock.setTimeInMillis(time + offset);
				int day = wallClock.get(Calendar.DAY_OF_WEEK);
				// A date within the last seven days of the month is the weekday's last occurrence
				// (-1): day 25 of 31 gives 32 > 31, so -1; day 24 gives 31, so
				// DAY_OF_WEEK_IN_MONTH, here 4.
				int week = wallClock.get(Calendar.DAY_OF_MONTH) + 7 > wallClock.getActualMaximum(Calendar.DAY_OF_MONTH) ? -1 : wallClock
					.get(Calendar.DAY_OF_WEEK_IN_MONTH);
				String rule = "FREQ=YEARLY;BYMONTH=" + (wallClock.get(Calendar.MONTH) + 1) + ";BYDAY=" + week + WEEKDAYS[day - 1];
				// DTSTART moves to the same rule in 1970: same month, occurrence and weekday.
				wallClock.set(Calendar.YEAR, 1970);
				wallClock.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
				wallClock.set(Calendar.DAY_OF_WEEK, day);
				// The zone's daylight state at the change instant picks DAYLIGHT or STANDARD; the
				// observance runs from the old offset to the new one.
				timezone.addComponent(observance(zone.inDaylightTime(new Date(time)) ? "DAYLIGHT" : "STANDARD",
					String.format(Locale.US, "%tY%<tm%<tdT%<tH%<tM%<tS", wallClock), rule, offset, next));
				offset = next;
				changes = true;
			}
		}
		if (!changes)
		{
			// A zone with no change all year gets one STANDARD observance without RRULE, with
			// equal offsets.
			timezone.addComponent(observance("STANDARD", "19700101T000000", null, offset, offset));
		}
		return timezone;
	}


	private static ICalendarComponent observance(String name, String start, String rule, int offsetFrom, int offsetTo)
	{
		ICalendarComponent observance = new ICalendarComponent(name);
		observance.addEntity(VTimezone.createTextEntity("", "DTSTART", start));
		if (rule != null)
		{
			observance.addEntity(VTimezone.createTextEntity("", "RRULE", rule));
		}
		observance.addEntity(VTimezone.createTextEntity("", "TZOFFSETFROM", utcOffset(offsetFrom)));
		observance.addEntity(VTimezone.createTextEntity("", "TZOFFSETTO", utcOffset(offsetTo)));
		return observance;
	}


	private static String utcOffset(int millis)
	{
		// Seconds are cut off; e.g. 19800000 ms is 330 minutes, "+0530", and -12600000 ms gives
		// "-0330".
		int minutes = millis / 60000;
		return String.format("%s%02d%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
	}


	/**
	 * Mark this resource to be deleted on the server.
	 */
	public void remove()
	{
		removed = true;
	}


	@Override
	public String getValue()
	{
		return etag;
	}


	@Override
	public void setValue(String value)
	{
	}


	@Override
	public Set getCategories()
	{
		try
		{
			load();
		}
		catch (IOException e)
		{
			throw new EntityException("can't load " + url + ": " + e.getMessage());
		}
		return new LinkedHashSet<BaseEntityAdapter>(children);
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
	public boolean matchesMask(int flags)
	{
		// Only masks made of bits 1 and 4 match, e.g. 4 and 5 pass, 2 fails.
		return (flags & 5) == flags;
	}


	@Override
	public Property[] getEntities()
	{
		// Called for its side effect of downloading the resource first.
		getCategories();
		return children.toArray(new Property[children.size()]);
	}


	@Override
	public Property addEntity(Property localChild) throws Exception
	{
		if (calendar == null)
		{
			calendar = new VCalendar();
		}
		// Built like in parseFrom: OrganizerProperty gives a VTODO, anything else a VEVENT.
		BaseEntityAdapter child = localChild instanceof OrganizerProperty ? new VTodoAdapter(localChild, calendar) : new VEventAdapter(localChild, calendar);
		children.add(child);
		return (Property) child;
	}


	@Override
	public Property findEntity(Property localChild)
	{
		for (Property child : getEntities())
		{
			if (child.isCompatibleWith(localChild))
			{
				return child;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Property child)
	{
		children.remove(child);
	}


	@Override
	public String getSyncKey()
	{
		return url;
	}


	@Override
	public boolean supports(int feature)
	{
		// Only feature 1 (or 0) is supported.
		return (feature & 1) == feature;
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		// Same URL and same ETag; two null ETags count as equal.
		return isCompatibleWith(other) && TextUtils.equals(etag, other.getValue());
	}


	@Override
	public boolean isCompatibleWith(Property other)
	{
		return other instanceof CategoriesProperty && TextUtils.equals(url, other.getRawValue());
	}


	@Override
	public String getName()
	{
		return etag;
	}


	@Override
	public String getRawValue()
	{
		return url;
	}


	@Override
	public int getLength()
	{
		return state;
	}


	@Override
	public boolean isValid()
	{
		// A pending removal or upload keeps the loaded state; otherwise the calendar and children
		// are dropped, so the next getCategories downloads again.
		if (removed || local != null)
		{
			return false;
		}
		calendar = null;
		children.clear();
		return true;
	}
}
