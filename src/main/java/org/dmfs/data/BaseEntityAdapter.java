package org.dmfs.data;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.calendar.NumberedProperty;
import org.dmfs.calendar.StringProperty;
import org.dmfs.calendar.SyncTimeListValue;
import org.dmfs.calendar.SyncTimeValue;
import org.dmfs.sync.EntitySource;

/**
 * Base of the adapters that expose one component of an iCalendar object (e.g. a VTODO) as an {@link EntitySource} of sync values.
 */
public abstract class BaseEntityAdapter implements EntitySource
{
	/**
	 * The sync values of the component.
	 */
	protected final List entities = new ArrayList();

	/**
	 * The UID of the component.
	 */
	protected String uid;


	protected final void addTextValue(String key, String value)
	{
		entities.add(new StringProperty(key, value));
	}


	protected final void addTimeValue(String key, Time time)
	{
		entities.add(new SyncTimeValue(key, time));
	}


	protected final void addTimeListValue(String key, List list)
	{
		entities.add(new SyncTimeListValue(key, list));
	}


	protected final void addIntValue(String key, int value)
	{
		entities.add(new NumberedProperty(key, value));
	}


	/**
	 * Set the UID of the component.
	 */
	public abstract void setUid(String uid);


	/**
	 * Returns the id of the time zone of the component, or <code>null</code> for floating, UTC or all-day values.
	 */
	public abstract String getTimezone();


	/**
	 * Mark the component as stored on the server.
	 */
	public abstract void markUnchanged();
}
