/*
 * On boot, and only on SDK 7, schedules a repeating inexact alarm that fires
 * AutoSyncBroadcastReceiver when any account has PERIODICSYNC set to true. onReceive stores the
 * context and the alarm manager in fields before calling scheduleAutoSync, which relies on them.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.log.Log2;

/**
 * <p>
 * This receiver schedules the AutoSync broad cast on boot (SDK 7 only).
 * </p>
 */
public class BootBroadcastReceiver extends BroadcastReceiver
{
	private Context context;
	private AlarmManager alarmManager;


	private void scheduleAutoSync(long interval)
	{
		Intent sync = new Intent(context, AutoSyncBroadcastReceiver.class);
		// Every call builds the same PendingIntent. So cancel removes the alarm set for any
		// earlier account, and the interval of the last matching account in the loop is the one
		// that stays.
		PendingIntent si = PendingIntent.getBroadcast(context, 0, sync, 0);

		// cancel any pending call
		alarmManager.cancel(si);

		// schedule a new broadcast
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, si);
	}


	@Override
	public void onReceive(Context context, Intent receivedIntent)
	{
		if (Build.VERSION.SDK_INT == 7)
		{
			// periodic syncs are scheduled manually on SDK 7 only
			this.context = context;
			alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

			AccountManager am = AccountManager.get(this.context);
			for (Account account : am.getAccountsByType(context.getString(ResourceIds.accountType)))
			{
				if (Boolean.parseBoolean(am.getUserData(account, "PERIODICSYNC")))
				{
					Log2.verbose("org.dmfs.carddav.syncadapter.BootBroadcastReceiver", "enable auto sync for " + account.name);
					try
					{
						// Long.valueOf throws NumberFormatException both for a missing (null) and
						// for a non-numeric value, so either case falls back to one day,
						// 86,400,000 ms.
						scheduleAutoSync(Long.valueOf(am.getUserData(account, "SYNCINTERVAL")));
					}
					catch (NumberFormatException e)
					{
						// use 1 day default interval (milliseconds)
						scheduleAutoSync(24 * 60 * 60 * 1000);
					}
				}
			}
		}
	}
}
