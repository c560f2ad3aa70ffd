/*
 * A setup step offered only when no task app is installed and the resources turn suggestions on.
 * Its action opens the store page or other URL taken from a string resource. The title,
 * description and action label are also resource strings, and the description includes the app
 * name.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.dmfs.android.nextsteps.NextStep;

/**
 * Next step to ask for installing a compatible task app if there is none on the device.
 *
 */
public class InstallTaskAppNextStep extends NextStep
{

    public InstallTaskAppNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public final boolean isEnabled()
    {
        // Boolean.parseBoolean is true only for the text "true" in any case, so a missing or other
        // value hides this step.
        return !AuthenticatorActivity.isTasksAvailable(context) && Boolean.parseBoolean(context.getString(org.dmfs.caldav.lib.SyncConstants.suggestTaskApp));
    }


    @Override
    public final String getTitle()
    {
        return context.getString(org.dmfs.caldav.lib.SyncConstants.installTaskAppTitle);
    }


    @Override
    public final String getDescription()
    {
        return context.getString(org.dmfs.caldav.lib.SyncConstants.installTaskAppDescription, context.getString(org.dmfs.caldav.lib.SyncConstants.appName));
    }


    @Override
    public final String getActionLabel()
    {
        return context.getString(org.dmfs.caldav.lib.SyncConstants.installTaskAppAction);
    }


    @Override
    public final Intent getIntent()
    {
        // The ACTION_VIEW intent has no package set, so the system picks whichever app handles the
        // URL.
        return new Intent("android.intent.action.VIEW", Uri.parse(context.getString(org.dmfs.caldav.lib.SyncConstants.taskAppUrl)));
    }

}
