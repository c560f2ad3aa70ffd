/*
 * Tests the triggers that start calendar syncs. BootBroadcastReceiver must start
 * SyncTriggerHelperService and schedule a repeating alarm at the account's interval,
 * AutoSyncBroadcastReceiver must request a sync, and a created SyncTriggerHelperService must
 * request one carrying REQUESTAUTOSYNC on a screen-on broadcast. setUp gives one account periodic
 * sync, a one-hour interval in milliseconds and sync on screen-on, and turns on automatic sync for
 * the calendar authority.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;


/**
 * Boot, alarm and screen-on request a sync of the calendar accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTriggerTest
{
	private Context context;
	private Account account;


	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		account = new Account("alice", "org.dmfs.caldav.account");
		AccountManager accountManager = AccountManager.get(context);
		Shadows.shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "PERIODICSYNC", "true");
		accountManager.setUserData(account, "SYNCINTERVAL", "3600000");
		accountManager.setUserData(account, "sync_on_display_on", "true");
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
	}


	@Test
	public void testBootSetsAlarmWhichRequestsSync()
	{
		new BootBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SyncTriggerHelperService.class.getName(), started.getComponent().getClassName());
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm's interval is expected to equal the stored SYNCINTERVAL unchanged, 3600000 ms,
		// which is one hour.
		assertEquals(3600000, Shadows.shadowOf(alarmManager).getNextScheduledAlarm().interval);

		// An intent with no action is enough, because the receiver is expected to request a sync
		// whatever intent it gets.
		new AutoSyncBroadcastReceiver().onReceive(context, new Intent());
		assertTrue(ShadowContentResolver.getStatus(account, "com.android.calendar").syncRequests > 0);
	}


	@Test
	public void testScreenOnRequestsSync() throws Exception
	{
		// The service is created first, so whatever it sets up in onCreate is in place when the
		// broadcast is sent.
		Robolectric.buildService(SyncTriggerHelperService.class).create();
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// Polls up to 50 times, 100 ms apart, because the request may arrive only some time after
		// the looper has run.
		for (int i = 0; i < 50 && ShadowContentResolver.getStatus(account, "com.android.calendar").syncRequests == 0; ++i)
		{
			Thread.sleep(100);
		}
		Bundle extras = ShadowContentResolver.getStatus(account, "com.android.calendar").syncExtras;
		assertTrue(extras.getBoolean("REQUESTAUTOSYNC"));
	}
}
