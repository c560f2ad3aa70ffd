package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * The calendar sync adapter as its sync service hands it to Android.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	/**
	 * The device and trial checks stop the sync before the account is touched: the token type is not even normalised.
	 */
	@Test
	public void testLicenceCheckStopsSync()
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("alice", "org.dmfs.caldav.account");
		AccountManager accountManager = AccountManager.get(context);
		Shadows.shadowOf(accountManager).addAccount(account);

		new SyncAdapter(context).onPerformSync(account, new Bundle(), "com.android.calendar", null, new SyncResult());

		assertNull(accountManager.getUserData(account, "authtoken_type"));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, Shadows.shadowOf(notifications).size());
	}
}
