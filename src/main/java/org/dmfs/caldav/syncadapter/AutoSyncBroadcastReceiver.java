/*
 * Requests an immediate calendar sync for each account of the app's account type that has
 * automatic sync turned on and no periodic sync registered with ContentResolver. The alarm set in
 * BootBroadcastReceiver delivers the broadcast that runs this.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.log.Log2;

public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log2.verbose("org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver", "received AutoSyncBroadCast");

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(SyncConstants.ACCOUNT_TYPE));
		Bundle extras = new Bundle();
		extras.putBoolean("REQUESTAUTOSYNC", true);

		for (Account account : accounts)
		{
			// Accounts that already have a periodic sync registered are left to that schedule, so
			// they are not synced a second time here.
			if (ContentResolver.getSyncAutomatically(account, "com.android.calendar") && ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size() == 0)
			{
				Log2.verbose("org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver", "auto-syncing " + account.name);
				ContentResolver.requestSync(account, "com.android.calendar", extras);
			}
		}
	}

}
