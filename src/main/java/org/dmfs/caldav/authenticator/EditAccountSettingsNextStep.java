/*
 * A setup step that is always enabled and points the user to the account settings. Its description
 * fills the app name into a resource string. The action opens the settings screen for the account
 * held by the step.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.nextsteps.NextStep;

/**
 * Next step to inform the user to edit the account settings.
 *
 */
public class EditAccountSettingsNextStep extends NextStep
{

    public EditAccountSettingsNextStep(Context context, Account account)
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
        return context.getString(org.dmfs.caldav.lib.SyncConstants.editSettingsTitle);
    }


    @Override
    public final String getDescription()
    {
        // The settings description is a format string, and the app name is passed in as its
        // argument.
        return context.getString(org.dmfs.caldav.lib.SyncConstants.editSettingsDescription, context.getString(org.dmfs.caldav.lib.SyncConstants.appName));
    }


    @Override
    public final String getActionLabel()
    {
        return context.getString(org.dmfs.caldav.lib.SyncConstants.editSettingsAction);
    }


    @Override
    public final Intent getIntent()
    {
        // setPackage limits the intent to this app's own package, and the "account" extra tells
        // the settings screen which account to open.
        Intent intent = new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("account", account);
        return intent;
    }

}
