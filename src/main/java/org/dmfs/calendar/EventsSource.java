/*
 * Exposes the events of one calendar as a map of EventEntry objects, each keyed by its raw value
 * or, when that is null, by its toString. The map fills lazily: the first getEntities or
 * findEntity call hands this source to the store as the consumer, and rows arrive only through
 * onCursorAdded. findEntity can also pull single missing events from the store. commit has every
 * entry add its changes before the store's batches are flushed.
 */
package org.dmfs.calendar;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.CategoriesProperty;

public final class EventsSource implements CursorConsumer, EntitySource
{
	private final CalendarStore source;

	private final Map entries = new HashMap();
	private long calendarId;
	private Time startTime;
	private Time endTime;
	private boolean loaded = false;


	/**
	 * The owner and range are set on the shared store here, before the first lazy load in
	 * getEntities.
	 */
	public EventsSource(CalendarStore source, long calendarId, Time startTime, Time endTime)
	{
		this.source = source;
		this.source.setOwnerId(calendarId);
		this.source.setRange(startTime, endTime);
		this.calendarId = calendarId;
		this.startTime = startTime;
		this.endTime = endTime;
	}


	@Override
	public final String getValue()
	{
		return null;
	}


	@Override
	public final void onCursorLoaded(Cursor cursor)
	{
		// not needed in Events
	}


	@Override
	public final void updateSync(String path, String hash)
	{
	}


	@Override
	public final void preload(List attendees)
	{
	}


	@SuppressWarnings("unchecked")
	@Override
	public final boolean commit(EntitySink change)
	{
		boolean res = true;
		// The loop never stops early, so every entry's changes are queued before the flush below.
		for (EventEntry entry : (Collection<EventEntry>) entries.values())
		{
			res |= entry.commit(change);
		}

		if (res)
		{
			source.flushBatches();
		}

		return res;
	}


	@Override
	public final void onCursorAdded(Cursor cursor)
	{
		EventEntry entry = new EventEntry(cursor, source);
		String key = entry.getRawValue();
		if (key == null)
		{
			key = entry.toString();
		}
		// A second entry with the same key replaces the first.
		entries.put(key, entry);
	}


	@Override
	public final boolean matchesMask(int flags)
	{
		// Flags pass only when every set bit lies inside 0x43: 0x41 & 0x43 gives 0x41 and passes,
		// 0x44 & 0x43 gives 0x40 and fails, and 0 always passes.
		return (flags & 0x43) == flags;
	}


	@Override
	public final Property[] getEntities()
	{
		if (!loaded)
		{
			// loaded is set only after the walk returns, so if the walk throws, the next call
			// walks the calendar again.
			source.forEachCalendarEvent(calendarId, this);
			loaded = true;
		}
		return (Property[]) entries.values().toArray(new Property[entries.size()]);
	}


	@Override
	public final Property addEntity(Property cat) throws Exception
	{
		if (!(cat instanceof CategoriesProperty))
		{
			throw new Exception("Incompatible Source Entity");
		}

		EventEntry entry = new EventEntry(cat, source);
		String key = entry.getRawValue();
		if (key == null)
		{
			key = entry.toString();
		}
		entries.put(key, entry);
		return entry;
	}


	@Override
	public final Property findEntity(Property cat)
	{
		if (!loaded)
		{
			getEntities();
		}
		String key = cat.getRawValue();
		Property entry = (Property) entries.get(key);
		// The store fallback runs only for categories properties and only when a start or end time
		// was given.
		if (entry == null && cat instanceof CategoriesProperty && (startTime != null || endTime != null))
		{
			// try to load the missing event from the store, then look it up again
			String syncId = Base64.encodeToString(key.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
			// The key is Base64-encoded, URL-safe and without line wraps, before the lookups. A
			// lookup counts only if it returns an id and the entry then shows up in the map under
			// the original key; the calendar-wide lookup is the second try.
			if (source.findEventIdBySyncId(calendarId, syncId, this) != null && (entry = (Property) entries.get(key)) != null)
			{
				return entry;
			}
			if (source.findEventIdInCalendar(calendarId, syncId, this) != null && (entry = (Property) entries.get(key)) != null)
			{
				return entry;
			}
		}

		return entry;
	}


	@Override
	public final void removeEntity(Property entry)
	{
		// Entries not held by this source are ignored, and held ones are only marked, not taken
		// out of the map.
		if (entries.containsValue(entry))
		{
			((EventEntry) entry).markRemoved();
		}
	}


	@Override
	public final String getSyncKey()
	{
		return "org.dmfs.calendar.eventsSource";
	}

}
