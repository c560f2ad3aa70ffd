package org.dmfs.calendar;

import android.content.ContentValues;

import org.dmfs.contacts.BatchOperations;

import external.android.provider.Reminders;

/**
 * Writes the reminder rows of one event into a {@link BatchOperations}. A reminder of an event that is inserted in the same batch refers to it by a
 * back reference.
 */
public final class EventBuilder extends EventRowWriter
{
	EventBuilder(String accountName, String accountType, long eventId, BatchOperations batch, byte unused)
	{
		super(Reminders.remindersUri, accountName, accountType, eventId, batch);
	}


	/**
	 * Insert a reminder.
	 */
	public void insertReminder(int minutes, int method)
	{
		insert(reminderValues(minutes, method));
	}


	/**
	 * Update the reminder with the given row id.
	 */
	public void updateReminder(long reminderId, int minutes, int method)
	{
		update(reminderId, reminderValues(minutes, method));
	}


	/**
	 * Delete the reminder with the given row id.
	 */
	public void deleteReminder(long reminderId)
	{
		delete(reminderId);
	}


	private static ContentValues reminderValues(int minutes, int method)
	{
		ContentValues values = new ContentValues();
		values.put("minutes", minutes);
		values.put("method", method);
		return values;
	}
}
