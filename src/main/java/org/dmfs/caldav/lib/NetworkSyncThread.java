/*
 * Waits for a usable network, then requests a calendar sync for each auto-syncing account flagged
 * for sync on display on. On both the success and the give-up path it tells the owning
 * OnDisplayReceiver it has finished by clearing the receiver's sync thread under the receiver's
 * lock.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.dmfs.log.Log2;

final class NetworkSyncThread extends Thread
{
	private final Context context;
	final OnDisplayReceiver receiver;


	public NetworkSyncThread(OnDisplayReceiver onDisplayReceiver, Context context)
	{
		this.receiver = onDisplayReceiver;
		this.context = context;
	}


	@Override
	public final void run()
	{
		// Counts failed checks. It reaches 31 after the 31st check, so the thread gives up after
		// 30 one-second sleeps, about 30 seconds.
		int cnt = 0;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		while (true)
		{
			NetworkInfo active = conn.getActiveNetworkInfo();
			if (active != null && active.isAvailable() && active.isConnected())
			{
				// wait a moment, just to be sure
				try
				{
					sleep(333);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// check if sync is enabled
				AccountManager accountManager = AccountManager.get(this.context);
				Account[] accounts = accountManager.getAccountsByType(this.context.getString(SyncConstants.ACCOUNT_TYPE));
				Bundle extras = new Bundle();
				extras.putBoolean("REQUESTAUTOSYNC", true);

				for (Account account : accounts)
				{
					if (ContentResolver.getSyncAutomatically(account, "com.android.calendar"))
					{
						// getUserData returns null when the flag was never set, and parseBoolean
						// treats null as false.
						if (Boolean.parseBoolean(accountManager.getUserData(account, "sync_on_display_on")))
						{
							Log2.verbose("org.dmfs.caldav.lib.OnDisplayReceiver", "auto-syncing " + account.name);
							ContentResolver.requestSync(account, "com.android.calendar", extras);
						}
					}
				}
				// Only the success path records a start time; the timeout path leaves
				// lastStartTime unchanged.
				this.receiver.lastStartTime = System.currentTimeMillis();
				synchronized (receiver)
				{
					this.receiver.clearSyncThread();
				}
				return;
			}
			if (++cnt > 30)
			{
				// don't wait more than 30 secs
				break;
			}
			try
			{
				sleep(1000);
			}
			catch (InterruptedException e)
			{
				// this is safe to ignore
			}
		}
		Log2.verbose("org.dmfs.caldav.lib.OnDisplayReceiver", "network not ready after 30 seconds - not syncing");
		synchronized (receiver)
		{
			this.receiver.clearSyncThread();
		}
	}
}
