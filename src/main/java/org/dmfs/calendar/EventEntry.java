package org.dmfs.calendar;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.log.Log2;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AttendeeProperty;
import org.dmfs.properties.typed.CategoriesProperty;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;

/**
 * One resource of a calendar in the calendar provider: an event with all its exceptions ({@link EventEntity}s).
 */
public final class EventEntry implements CategoriesProperty, EntitySource, CursorConsumer
{
	private final static String TAG = "org.dmfs.calendar.EventEntry";

	private final CalendarStore store;

	private long rowId = -1;

	/**
	 * The sync id as stored in the provider (Base64), <code>null</code> for new events.
	 */
	private String encodedSyncId;

	/**
	 * The URL of the resource, <code>null</code> for new events.
	 */
	private String syncId;

	private String version;

	/**
	 * The meta row is an exception without its master.
	 */
	private boolean orphan = false;

	/**
	 * 1 unchanged, 2 new, 3 changed, 4 deleted, 6 created from the other side.
	 */
	private int state;

	private boolean loaded = false;

	private final List<EventEntity> children = new ArrayList<EventEntity>();


	/**
	 * Create an entry from a row of the events table in the meta projection of the {@link CalendarStore}.
	 */
	public EventEntry(Cursor cursor, CalendarStore store)
	{
		this.store = store;
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		encodedSyncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		if (TextUtils.isEmpty(encodedSyncId))
		{
			encodedSyncId = cursor.getString(cursor.getColumnIndex(external.android.provider.Events.originalSyncIdColumn));
			orphan = !TextUtils.isEmpty(encodedSyncId);
		}
		if (TextUtils.isEmpty(encodedSyncId))
		{
			encodedSyncId = null;
		}
		else
		{
			try
			{
				syncId = new String(Base64.decode(encodedSyncId, Base64.URL_SAFE | Base64.NO_WRAP));
			}
			catch (IllegalArgumentException e)
			{
				Log2.warn(TAG, "illegal sync id " + encodedSyncId + " - assuming new event");
				encodedSyncId = null;
			}
		}
		version = cursor.getString(cursor.getColumnIndex(external.android.provider.Events.syncDataColumn));

		boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
		boolean dirty = cursor.getInt(cursor.getColumnIndex(external.android.provider.Events.dirtyColumn)) != 0;
		if (deleted)
		{
			state = 4;
		}
		else if (syncId == null)
		{
			state = 2;
		}
		else if (dirty || store.hasAccount(encodedSyncId))
		{
			// the event or one of its exceptions has been changed
			state = 3;
		}
		else
		{
			state = 1;
		}
		if (state != 1)
		{
			load();
		}
	}


	/**
	 * Create an entry from a resource of the other side.
	 */
	public EventEntry(Property resource, CalendarStore store) throws Exception
	{
		if (!(resource instanceof CategoriesProperty))
		{
			throw new IOException("incompatible syncClass");
		}
		this.store = store;
		state = 6;
		loaded = true;
		parseFrom(resource);
	}


	private void load()
	{
		if (loaded)
		{
			return;
		}
		loaded = true;
		if (!orphan)
		{
			store.refreshEvent(rowId, this);
		}
		if (encodedSyncId != null)
		{
			store.loadAccount(encodedSyncId, this);
		}

		// a cancelled exception that the server doesn't know becomes an exception date of its master
		EventEntity master = null;
		for (EventEntity child : children)
		{
			if (!child.isRsvp())
			{
				master = child;
			}
		}
		if (master != null)
		{
			for (EventEntity child : children)
			{
				Time recurrenceId = child.getOrphanRecurrenceId();
				if (recurrenceId != null && child != master)
				{
					master.addExdate(recurrenceId);
					child.markDeleted();
				}
			}
		}
	}


	@Override
	public void onCursorLoaded(Cursor cursor)
	{
		children.add(new EventEntity(cursor, store));
	}


	@Override
	public void onCursorAdded(Cursor cursor)
	{
		onCursorLoaded(cursor);
	}


	@Override
	public String getValue()
	{
		return version;
	}


	/**
	 * Set the UID of all events of this entry.
	 */
	@Override
	public void setValue(String uid)
	{
		for (EventEntity child : children)
		{
			child.setUid(uid);
		}
	}


	@Override
	public Set getCategories()
	{
		load();
		return new LinkedHashSet<EventEntity>(children);
	}


	@Override
	public void updateSync(String url, String etag) throws IOException
	{
		syncId = url;
		version = etag;
		for (EventEntity child : children)
		{
			child.updateSync(url, etag);
		}
	}


	@Override
	public void preload(List<Property> batch)
	{
	}


	/**
	 * Replace the events of this entry by those of the given resource of the other side.
	 */
	@Override
	public void parseFrom(Property resource) throws IOException
	{
		if (!(resource instanceof CategoriesProperty))
		{
			throw new IOException("incompatible syncclass");
		}
		load();
		for (EventEntity child : children)
		{
			child.markRemoved();
		}
		for (Object remoteChild : ((CategoriesProperty) resource).getCategories())
		{
			try
			{
				addEntity((Property) remoteChild);
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IOException("can't take event from " + resource.getRawValue(), e);
			}
		}
		syncId = resource.getRawValue();
		version = resource.getValue();
	}


	@Override
	public boolean commit(EntitySink sink)
	{
		boolean result = false;
		for (EventEntity child : children)
		{
			result |= child.commit(sink);
		}
		return result;
	}


	/**
	 * Mark this entry with all its events as removed.
	 */
	public void markRemoved()
	{
		load();
		for (EventEntity child : children)
		{
			child.markRemoved();
		}
	}


	@Override
	public boolean matchesMask(int flags)
	{
		return (flags & 9) == flags;
	}


	@Override
	public Property[] getEntities()
	{
		load();
		return children.toArray(new Property[children.size()]);
	}


	@Override
	public Property addEntity(Property event) throws Exception
	{
		if (!(event instanceof AttendeeProperty))
		{
			return null;
		}
		EventEntity child = new EventEntity(event, store);
		children.add(child);
		return child;
	}


	@Override
	public Property findEntity(Property event)
	{
		load();
		for (EventEntity child : children)
		{
			if (child.isCompatibleWith(event))
			{
				return child;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Property event)
	{
		if (children.contains(event))
		{
			((EventEntity) event).markRemoved();
		}
	}


	@Override
	public String getSyncKey()
	{
		return syncId;
	}


	@Override
	public boolean supports(int feature)
	{
		return (feature & 2) == feature;
	}


	@Override
	public boolean isEqualTo(Property resource)
	{
		return state == 1 && isCompatibleWith(resource) && TextUtils.equals(version, resource.getValue());
	}


	@Override
	public boolean isCompatibleWith(Property resource)
	{
		return resource instanceof CategoriesProperty && TextUtils.equals(syncId, resource.getRawValue());
	}


	@Override
	public String getName()
	{
		return version;
	}


	@Override
	public String getRawValue()
	{
		return syncId;
	}


	@Override
	public int getLength()
	{
		return state;
	}


	@Override
	public boolean isValid()
	{
		return false;
	}
}
