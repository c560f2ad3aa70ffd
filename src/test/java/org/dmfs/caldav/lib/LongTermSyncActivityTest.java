/*
 * Creating LongTermSyncActivity with an account extra is expected to request a calendar sync whose
 * extras carry sync_window long_term. The request is read back from Robolectric's
 * ShadowContentResolver status.
 */
package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * The long-term sync request of an account.
 */
@RunWith(RobolectricTestRunner.class)
public class LongTermSyncActivityTest
{
	@Test
	public void testRequestsLongTermSync()
	{
		Account account = new Account("alice", "org.dmfs.caldav.account");
		// Only create() runs, so the request must already be made by then.
		Robolectric.buildActivity(LongTermSyncActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), LongTermSyncActivity.class).putExtra("account", account)).create();
		assertEquals("long_term", ShadowContentResolver.getStatus(account, "com.android.calendar").syncExtras.getString("sync_window"));
	}
}
