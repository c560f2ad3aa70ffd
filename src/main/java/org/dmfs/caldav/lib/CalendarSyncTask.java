package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.dmfs.calendar.CalendarStore;
import org.dmfs.dav.resources.CalendarComponent;

/**
 * Background task that writes the changes made in the calendar list to the calendar store.
 *
 */
final class CalendarSyncTask extends AsyncTask<CalendarListAdapter, Void, Object>
{
	private final Account account;
	private final Context context;
	final EditCalendarsActivity activity;
	/**
	 * Only set through setActivity; while null, onPostExecute delivers no result and finishes
	 * nothing.
	 */
	private EditCalendarsActivity callbackActivity = null;


	public CalendarSyncTask(EditCalendarsActivity activity, Context context, Account account)
	{
		this.activity = activity;
		this.context = context;
		this.account = account;
	}


	public final void clearActivity()
	{
		this.callbackActivity = null;
	}


	public final void setActivity(EditCalendarsActivity activity)
	{
		this.callbackActivity = activity;
	}


	/**
	 * Only list[0] is read; calling execute without an adapter throws
	 * ArrayIndexOutOfBoundsException. Always returns null.
	 */
	@Override
	protected final Object doInBackground(CalendarListAdapter... list)
	{
		// don't do stuff here when we don't have to
		if (ContentResolver.getIsSyncable(this.account, "com.android.calendar") == 0)
		{
			// 0 means the account is not syncable for the calendar authority; a negative (unknown)
			// state still runs the loop.
			return null;
		}

		CalendarStore store = new CalendarStore(this.context, this.account.name, this.account.type);
		CalendarListAdapter calendars = list[0];

		int numCalendars = calendars.getCount();
		for (int i = 0; i < numCalendars; ++i)
		{
			CalendarEntry calendar = (CalendarEntry) calendars.getItem(i);
			// Entries failing this test take the else branch whatever their change flags say;
			// inside, only the first matching branch runs.
			if (!calendar.isWritable() && calendar.supportsComponentType(CalendarComponent.VEVENT))
			{
				if (calendar.isReadable())
				{
					// create a new calendar
					store.insertCalendar(calendar.getDisplayName(), calendar.getUrl(), calendar.getColor(), calendar.isVisible());
				}
				else if (calendar.isColorChanged() && calendar.isDisplayNameChanged())
				{
					// color and name have been changed by user
					if (calendar.getRemoteId() != null)
					{
						store.updateCalendar(calendar.getRemoteId(), calendar.getDisplayName(), calendar.getColor());
					}
				}
				else if (calendar.isColorChanged())
				{
					// color has been changed by user
					if (calendar.getRemoteId() != null)
					{
						store.setCalendarColor(calendar.getRemoteId(), calendar.getColor());
					}
				}
				else if (calendar.isDisplayNameChanged())
				{
					if (calendar.getRemoteId() != null)
					{
						store.setCalendarName(calendar.getRemoteId(), calendar.getDisplayName());
					}
				}
			}
			else
			{
				// item was removed by user or doesn't support events
				if (calendar.getRemoteId() != null)
				{
					store.deleteEvent(calendar.getRemoteId());

				}
			}
			// Checked independently of the branch above, so one entry can be both updated there
			// and have its sync state set here. Entries without a remote id are skipped.
			if (!calendar.isWritable() && !calendar.isReadable() && calendar.isVisibilityChanged())
			{
				// user has toggled visibility of this resource, update the sync status
				if (calendar.getRemoteId() != null)
				{
					store.setSyncEnabled(calendar.getRemoteId(), calendar.isVisible());

				}

			}
		}
		// Runs once after the loop, also when the adapter is empty.
		store.flushBatches();
		return null;
	}


	@Override
	protected final void onPostExecute(Object result)
	{
		Intent returnIntent = new Intent();
		// onPostExecute runs on the UI thread; with no attached activity the result is dropped.
		if (this.callbackActivity != null)
		{
			// Reads changed from the constructor's activity, which may differ from
			// callbackActivity after setActivity.
			returnIntent.putExtra("name_changed", activity.changed);
			this.callbackActivity.setResult(Activity.RESULT_OK, returnIntent);
			this.callbackActivity.finish();
		}
	}
}
