package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * The account settings screen saves its values to the account when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceEditorTest
{
	@Test
	public void testSavesReadOnly()
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("user@example.com", RuntimeEnvironment.getApplication().getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("RO", "false");
		userData.putString("PERIODICSYNC", "true");
		userData.putString("SYNCINTERVAL", RuntimeEnvironment.getApplication().getString(R.string.default_sync_interval));
		accountManager.addAccountExplicitly(account, "secret", userData);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);

		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS").putExtra("account", account)).setup();
		((CheckBoxPreference) controller.get().findPreference("read_only")).setChecked(true);
		controller.pause().stop().destroy();

		assertEquals("true", accountManager.getUserData(account, "RO"));
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size());
	}
}
