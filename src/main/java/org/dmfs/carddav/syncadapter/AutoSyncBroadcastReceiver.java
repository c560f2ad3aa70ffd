/*
 * Responds to the auto-sync broadcast by requesting a contacts sync for every account of the app's
 * account type that has automatic sync turned on for the contacts authority. Each request carries
 * the REQUESTAUTOSYNC extra set to true.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.dmfs.android.authenticator.AccountTypeUtils;
import org.dmfs.log.Log2;

public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log2.verbose("org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver", "received AutoSyncBroadCast");

		final AccountManager am = AccountManager.get(context);
		// One bundle is built once and passed to every sync request in the loop.
		final Bundle bundle = new Bundle();
		bundle.putBoolean("REQUESTAUTOSYNC", true);
		for (Account account : am.getAccountsByType(AccountTypeUtils.getAccountType(context)))
		{
			if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
			{
				Log2.verbose("org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver", "auto-syncing " + account.name);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
			}
		}
	}

}
