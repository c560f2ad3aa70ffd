package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import org.dmfs.calendar.CalendarRecord;
import org.dmfs.calendar.CalendarStore;

/**
 * A task to read the current calendar information of an account.
 */
final class ProviderLoadTask extends AsyncTask
{
    private EditCalendarsActivity attachedActivity = null;
    final EditCalendarsActivity activity;
    private final Context context;


    /**
     * Create the task to load the calendar information.
     * 
     * @param pActivity
     *            The activity this task belongs to.
     */
    public ProviderLoadTask(EditCalendarsActivity pActivity, Context pContext)
    {
        activity = pActivity;
        context = pContext;
    }


    public final void detach()
    {
        attachedActivity = null;
    }


    public final void attach(EditCalendarsActivity pActivity)
    {
        attachedActivity = pActivity;
    }


    @Override
    protected final Object doInBackground(Object... params)
    {
        Account account = (Account) params[0];
        return new CalendarStore(context, account.name, account.type).loadCalendars();
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        CalendarRecord[] calendars = (CalendarRecord[]) result;

        if (attachedActivity != null)
        {
            attachedActivity.remoteCalendars = calendars;
        }
    }
}
