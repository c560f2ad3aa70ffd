/*
 * Maps an iCalendar VALARM inside a VEvent to an action type and a trigger offset in minutes, and
 * writes local changes back into the event. One constructor reads the ACTION and TRIGGER entities
 * of an existing alarm. The other copies the pair from a local IntervalProperty, where the minimum
 * is the action and the maximum is the minutes, and sets status 6 so that pushChanges will create
 * the alarm. The same pair is exposed through getMinimum and getMaximum and joined into
 * getRawValue for comparison. pushChanges applies the removed or modified flags to the event, and
 * isValid drops the event and alarm references once nothing is pending.
 */
package org.dmfs.data;

import android.text.format.Time;

import external.android.provider.Duration;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidComponentException;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.icalendar.ICalendarTime;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.IntervalProperty;
import org.dmfs.parser.ParserException;

/**
 * Data class to hold data related to Alarm entities in the remote calendar. An alarm has an associated trigger time (in minutes) and an action type.
 * 
 */
public final class AlarmSyncEntity implements IntervalProperty
{
	private VEvent event;
	private VAlarm alarm;
	private int actionType;
	private int triggerMinutes;
	private int syncStatus;
	/**
	 * Set by callers; pushChanges clears each flag after applying it.
	 */
	public boolean modified = false;
	public boolean removed = false;


	public AlarmSyncEntity(Property local, VEvent event) throws IOException
	{
		if (!(local instanceof IntervalProperty))
		{
			throw new IOException("incompatible syncClass");
		}

		// Status 6 marks an alarm that exists only locally: pushChanges writes it as if modified,
		// and isValid reports false until then.
		syncStatus = 6;
		this.event = event;
		// Fills actionType and triggerMinutes from the local property's minimum and maximum.
		parseFrom(local);
		Log2.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + triggerMinutes + "   " + actionType);
	}


	private static final int ACTION_EMAIL = 2;
	/**
	 * Shares the value 1 with ACTION_MESSAGE, so both read back alike.
	 */
	private static final int ACTION_DISPLAY = 1;


	public AlarmSyncEntity(VEvent event, VAlarm alarm, int syncStatus, long eventStart, long eventEnd) throws ParseException, InvalidValueException,
		ParserException
	{
		this.alarm = alarm;
		this.event = event;
		this.syncStatus = syncStatus;

		// Stays 0, the per-event default, when the alarm has no ACTION entity.
		actionType = 0;

		List properties = alarm.getAllEntities();
		Iterator iter = properties.iterator();

		while (iter.hasNext())
		{
			MimeDirEntity next = (MimeDirEntity) iter.next();
			if ("ACTION".equalsIgnoreCase(next.getName()))
			{
				String entity = ((TextEntity) next).getValue();
				// AUDIO and PROCEDURE both map to ACTION_MESSAGE; any action not listed here
				// throws.
				if ("AUDIO".equalsIgnoreCase(entity))
				{
					actionType = ACTION_MESSAGE;
				}
				else if ("EMAIL".equalsIgnoreCase(entity))
				{
					actionType = ACTION_EMAIL;
				}
				else if ("DISPLAY".equalsIgnoreCase(entity))
				{
					actionType = ACTION_DISPLAY;
				}
				else if ("PROCEDURE".equalsIgnoreCase(entity))
				{
					actionType = ACTION_MESSAGE;
				}
				else if ("NONE".equalsIgnoreCase(entity))
				{
					actionType = ACTION_NONE;
				}
				else
				{
					throw new IllegalValueException("don't know how to handle ACTION: " + entity);
				}
			}
			else if ("TRIGGER".equalsIgnoreCase(next.getName()))
			{
				String entityString = new String(((TextEntity) next).getValue());
				// A value containing "P" is read as a relative duration; anything else is read as
				// an absolute date-time.
				if (entityString.contains("P"))
				{
					Duration t = new Duration();
					t.parse(entityString, true);
					// A negative duration lies before the event, so dividing by -60000 gives
					// positive minutes: -PT15M is -900000 ms, which yields 15.
					triggerMinutes = (int) (t.getMillis() / -60000);
				}
				else
				{
					Time t = new ICalendarTime(Time.getCurrentTimezone());
					t.parse(entityString);
					// An absolute trigger becomes the minutes before eventStart: 30 minutes before
					// the start gives 30, and a time after the start gives a negative value.
					triggerMinutes = (int) ((eventStart - t.toMillis(false)) / 60000);
				}
			}
		}
		Log2.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + triggerMinutes + "   " + actionType);
	}

	private static final int ACTION_NONE = -1;

	private static final int ACTION_MESSAGE = 1;
	private static final int PER_EVENT_DEFAULT = 0;


	@Override
	public String getValue()
	{
		// There is no single string value; getRawValue carries the comparison key instead.
		return null;
	}


	@Override
	public void parseFrom(Property properties)
	{
		if (properties instanceof IntervalProperty)
		{
			actionType = ((IntervalProperty) properties).getMinimum();
			triggerMinutes = ((IntervalProperty) properties).getMaximum();
		}
	}


	@Override
	public boolean supports(int features)
	{
		// Only the feature set 0 is reported as supported.
		return (features == 0);
	}


	@Override
	public int getMinimum()
	{
		return actionType;
	}


	@Override
	public boolean isEqualTo(Property local)
	{
		// Needs the same raw value, which already encodes action and minutes, and the same action.
		return isCompatibleWith(local) && ((IntervalProperty) local).getMinimum() == actionType;
	}


	@Override
	public int getMaximum()
	{
		return triggerMinutes;
	}


	@Override
	public boolean isCompatibleWith(Property local)
	{
		return (local instanceof IntervalProperty && getRawValue().equals(local.getRawValue()));
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getRawValue()
	{
		// For example, action 1 with 15 minutes gives the prefix followed by "1x15".
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(actionType) + "x" + Integer.toString(triggerMinutes);
	}


	@Override
	public int getLength()
	{
		// The length slot carries the sync status rather than a length.
		return syncStatus;
	}


	@Override
	public boolean isValid()
	{
		// References are kept while changes are pending, because pushChanges needs both the event
		// and the alarm.
		if (modified || syncStatus == 6 || removed)
		{
			return false;
		}

		// release the references to the event and the alarm
		alarm = null;
		event = null;
		return true;
	}


	public boolean pushChanges() throws InstantiationException, InvalidComponentException, InvalidEntityException, InvalidParameterException
	{
		if (removed)
		{
			Log2.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + triggerMinutes);
			// The alarm is removed only when both references are still held; either way the flag
			// is cleared and true is returned.
			if (event != null && alarm != null)
			{
				event.removeComponent(alarm);
			}
			removed = false;
			return true;
		}
		else if ((modified || syncStatus == 6) && event != null)
		{
			// With the global removeZeroAlarms switch set, a zero-minute alarm is not written and
			// stays pending, since modified is not cleared.
			if (SyncAdapter.removeZeroAlarms && triggerMinutes == 0)
			{
				return false; // skip alarms at time zero
			}
			// Email alarms and action type 3 are never written, so the method falls through and
			// returns false.
			if (ACTION_EMAIL != actionType && 3 != actionType)
			{
				Log2.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + triggerMinutes);
				if (alarm == null)
				{
					// An alarm that is not yet in the event gets a new VALARM attached on its
					// first push.
					alarm = (VAlarm) EntityFactory.createEntity("VALARM");
					event.addComponent(alarm);
				}
				// delete and recreate the TRIGGER item, with DURATION set.
				List entities = alarm.getEntities("TRIGGER");
				Iterator eacher = entities.iterator();
				while (eacher.hasNext())
				{
					MimeDirEntity entity = (MimeDirEntity) eacher.next();
					alarm.removeEntity(entity);
				}
				// create a new duration string to put in TRIGGER
				Duration duration = new Duration();
				// Converts minutes to negative milliseconds: 15 becomes -900000, a duration before
				// the event start.
				duration.set(triggerMinutes * 60L * -1000L);
				TextEntity trigger = (TextEntity) VAlarm.createTextEntity("", "TRIGGER", duration.toString());
				trigger.setParameter("VALUE", "DURATION");
				alarm.addEntity(trigger);

				switch (actionType)
				{
					case ACTION_NONE:
						// no action, with a fixed date-time trigger and the default alarm flag
						alarm.setEntity(VAlarm.createTextEntity("", "ACTION", "NONE"));
						// A fixed date-time TRIGGER is set on the alarm after the duration trigger
						// added above.
						TextEntity noentity = (TextEntity) VAlarm.createTextEntity("", "TRIGGER", "19760401T005545Z");
						noentity.setParameter("VALUE", "DATE-TIME");
						alarm.setEntity(noentity);
						alarm.setEntity(VAlarm.createTextEntity("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
						break;
					case PER_EVENT_DEFAULT:
					case ACTION_DISPLAY:
						alarm.setEntity(VAlarm.createTextEntity("", "ACTION", "DISPLAY"));
						break;
					// Other action types leave any existing ACTION entity untouched.
					default:
						break;
				}

				// add a description if there is none
				List descriptions = alarm.getEntities("DESCRIPTION");
				if (descriptions.size() == 0)
				{
					alarm.addEntity(VAlarm.createTextEntity("", "DESCRIPTION", "Default Event Notification"));
				}
				// uuid for X-WR-Alarm-id
				List myUuid = alarm.getEntities("X-WR-ALARMUID");
				// An existing alarm id is kept, so repeated pushes don't assign new ids.
				if (myUuid.size() == 0)
				{
					alarm.addEntity(VAlarm.createTextEntity("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
				}
				modified = false;
				// Status 1 with modified false lets isValid release the references afterwards.
				syncStatus = 1;
				return true;
			}
		}
		// else not changed
		return false;
	}
}
