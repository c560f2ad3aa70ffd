/*
 * A setup step that is always shown and only informs the user about choosing calendars. Its title
 * and description come from string resources, while the null action label and null intent give it
 * no button and nothing to launch.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.nextsteps.NextStep;

/**
 * Next step for the calendar selection.
 *
 */
public class CalendarSelectionNextStep extends NextStep
{

    public CalendarSelectionNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public final boolean isEnabled()
    {
        return true;
    }


    @Override
    public final String getTitle()
    {
        return context.getString(org.dmfs.caldav.lib.SyncConstants.calendarSelectionTitle);
    }


    @Override
    public final String getDescription()
    {
        return context.getString(org.dmfs.caldav.lib.SyncConstants.calendarSelectionDescription);
    }


    @Override
    public final String getActionLabel()
    {
        return null;
    }


    @Override
    public final Intent getIntent()
    {
        return null;
    }

}
