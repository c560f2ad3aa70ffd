/*
 * Starts SyncTriggerHelperService, then schedules a repeating wakeup alarm that broadcasts to
 * AutoSyncBroadcastReceiver for accounts whose PERIODICSYNC user data is true.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.log.Log2;

public class BootBroadcastReceiver extends BroadcastReceiver
{

	private Context context;
	private AlarmManager alarmManager;


	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		// start the sync trigger helper service
		Intent i = new Intent(context, SyncTriggerHelperService.class);
		context.startService(i);

		// set periodic auto-sync alarms
		this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		// get accounts for periodic sync
		AccountManager accountManager = AccountManager.get(this.context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(SyncConstants.ACCOUNT_TYPE));
		for (Account account : accounts)
		{
			if (Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")))
			{
				Log2.verbose("org.dmfs.caldav.syncadapter.BootBroadcastReceiver", "enable auto sync for " + account.name);
				// SYNCINTERVAL is used as the alarm interval in milliseconds. A missing or
				// non-numeric value makes Long.valueOf throw and stops the loop.
				long interval = Long.valueOf(accountManager.getUserData(account, "SYNCINTERVAL"));
				Intent autoSyncIntent = new Intent(this.context, AutoSyncBroadcastReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, autoSyncIntent, 0);
				// Every account builds an equal PendingIntent with request code 0. This cancel
				// therefore clears the alarm from any earlier iteration, and only the last
				// matching account's interval stays scheduled.
				this.alarmManager.cancel(pendingIntent);
				// The first trigger is now on the elapsed-realtime clock, and the system may shift
				// later repeats to batch them.
				this.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pendingIntent);
			}
		}
	}

}
