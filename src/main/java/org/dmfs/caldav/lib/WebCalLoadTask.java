/*
 * Loads an account's WebCal subscriptions off the UI thread and adds them to the activity's
 * calendar list. doInBackground calls loadWebCalendars, which stores any exception in loadError
 * and returns null. onPostExecute then either reports that error through the activity given to the
 * constructor or turns each unmanaged subscription into a CalendarEntry. The entries go to the
 * activity set by attach, so attach must run before the task finishes; after detach the entries
 * are built and then dropped.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.webcal.WebCalResource;

/**
 * Task to load the WebCal calendars of an account. Because this may take a while we need to load those calendars in a non-Ui thread.
 * 
 */
final class WebCalLoadTask extends AsyncTask
{
    private final AccountManager accountManager;
    private EditCalendarsActivity attachedActivity = null;
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask makes the write visible to
     * the UI thread.
     */
    private Exception loadError = null;
    final EditCalendarsActivity activity;
    private final Context context;


    /**
     * Create the loader task. This just prepares the task for execution.
     * 
     * @param pActivity
     *            The activity this loader belongs to.
     * @param tmpContext
     *            A {@link Context}.
     */
    public WebCalLoadTask(EditCalendarsActivity pActivity, Context tmpContext)
    {
        activity = pActivity;
        context = tmpContext;
        accountManager = AccountManager.get(context);
    }


    @Override
    protected final Object doInBackground(Object... params)
    {
        return loadWebCalendars((Account) params[0]);
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        List<WebCalResource> calendars = (List<WebCalResource>) result;

        // The result is null when loading failed, so the error must be checked before the loop
        // below.
        if (loadError != null)
        {
            activity.handleError(loadError);
        }
        else
        {
            ArrayList<CalendarEntry> calendarlist = new ArrayList<CalendarEntry>();
            for (WebCalResource calendar : calendars)
            {
                // only add calendars that are not managed
                if (!(calendar.isManaged()))
                {
                    // strip off the scheme to get a proper path
                    String calname = calendar.getUri().getPath();
                    // A missing colour becomes 1 for the entry, while the priority keeps the null,
                    // so no reset-colour item is offered for it.
                    Integer color = calendar.getColor();

                    CalendarEntry entry = new CalendarEntry(activity, calendar.getDisplayName(), calendar.getUri().toString()
                            .replaceFirst("http", "webcal"), calname, color == null ? 1 : color.intValue(), true, calendar);

                    entry.setPriority(color);
                    entry.setOwnerName(calendar.getDisplayName());
                    // Only VEVENT is recorded here; a calendar that announces nothing but
                    // VTIMEZONE is treated as an event calendar too.
                    if (calendar.supportsComponent(CalendarComponent.VEVENT) || (calendar.isOnlyComponent(CalendarComponent.VTIMEZONE)))
                    {
                        entry.addComponentType(CalendarComponent.VEVENT);
                    }

                    calendarlist.add(entry);
                }
            }
            if (attachedActivity != null)
            {

                // Whichever loader finishes first creates the adapter and sets it on the list
                // view, and the others append to it, so several loaders fill one list.
                if (attachedActivity.adapter == null)
                {
                    attachedActivity.adapter = new CalendarListAdapter(activity, attachedActivity, calendarlist);
                    attachedActivity.listView.setAdapter(attachedActivity.adapter);
                }
                else
                {
                    // ArrayAdapter.addAll exists only from API level 11, so older devices add the
                    // entries one at a time.
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        attachedActivity.adapter.addAll(calendarlist);
                    }
                    else
                    {
                        for (CalendarEntry c : calendarlist)
                        {
                            attachedActivity.adapter.add(c);
                        }
                    }
                }
            }
        }
    }


    private final List loadWebCalendars(Account... accounts)
    {
        Account account = accounts[0];
        List<WebCalResource> calendars = null;

        try
        {
            // Any exception from listing is caught below and reported later on the UI thread
            // instead of ending the task.
            calendars = WebCalResource.listForAccount(context, account);
        }
        catch (Exception e)
        {
            // remember the error, it's reported in onPostExecute
            loadError = e;
            e.printStackTrace();
            calendars = null;
        }
        return calendars;
    }


    /**
     * After this the results are no longer delivered; an error is still reported through the
     * constructor's activity.
     */
    public final void detach()
    {
        attachedActivity = null;
    }


    /**
     * Reattaches a recreated activity so it receives the results when the task finishes.
     */
    public final void attach(EditCalendarsActivity pActivity)
    {
        attachedActivity = pActivity;
    }
}
