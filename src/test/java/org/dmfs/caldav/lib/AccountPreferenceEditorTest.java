/*
 * Checks that AccountPreferenceEditor writes its screen's values into the account's user data, the
 * sync settings and the app's default preferences once the activity is torn down. Each test first
 * builds an account in Robolectric's AccountManager and marks it syncable for the calendar
 * authority. The first test changes checkboxes, then asserts on the saved read-only flag, the
 * periodic sync and the network bitmask, and feeds that bitmask to
 * BaseSyncAdapter.isConnectivitySufficient while a connected Wi-Fi network is active. The second
 * reaches the editor through the intent of the authenticator's first account preference, as
 * Android's account settings would, and checks the long-term periodic sync and the stored
 * settings.
 */
package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncAdapterType;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.dmfs.sync.BaseSyncAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;


/**
 * The account settings screen saves its values to the account when it closes, the networks that the sync may use among them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceEditorTest
{
	/**
	 * Shows preferences as Android's account settings do.
	 */
	public static class AndroidAccountSettings extends PreferenceActivity
	{
	}


	@Test
	public void testSavesReadOnly()
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("user@example.com", RuntimeEnvironment.getApplication().getString(R.string.account_type));
		Bundle userData = new Bundle();
		// The user data keeps every flag as a string, and RO starts as "false" so that saving the
		// ticked box shows up as a change to "true".
		userData.putString("RO", "false");
		userData.putString("PERIODICSYNC", "true");
		userData.putString("SYNCINTERVAL", RuntimeEnvironment.getApplication().getString(R.string.default_sync_interval));
		accountManager.addAccountExplicitly(account, "secret", userData);
		// Declares a calendar sync adapter for this account type, so that code looking up sync
		// adapter types finds one for the account.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);

		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS").putExtra("account", account)).setup();
		((CheckBoxPreference) controller.get().findPreference("read_only")).setChecked(true);
		// no sync over Wi-Fi, nor over the networks without a box of their own
		((CheckBoxPreference) controller.get().findPreference("sync_over_WLAN")).setChecked(false);
		((CheckBoxPreference) controller.get().findPreference("sync_over_other")).setChecked(false);
		// The asserts below hold only after this call, because the save runs in these lifecycle
		// callbacks and not when the boxes change.
		controller.pause().stop().destroy();

		assertEquals("true", accountManager.getUserData(account, "RO"));
		// Exactly one periodic sync is expected, because PERIODICSYNC was "true" with the default
		// interval.
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size());
		int dataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
		// 0x1f7 is the exact bitmask expected once both the Wi-Fi box and the other-networks box
		// are cleared.
		assertEquals(0x1f7, dataServices);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With Wi-Fi as the connected active network, the saved bitmask must rule out a sync,
		// which ties the cleared Wi-Fi box to the connectivity check.
		assertFalse(BaseSyncAdapter.isConnectivitySufficient(RuntimeEnvironment.getApplication(), dataServices, null));
	}


	/**
	 * Reached from Android's settings of the account, as Android joins the authenticator's account preferences, the screen keeps the long-term sync and
	 * stores the settings that the sync reads.
	 */
	@Test
	public void testFromAndroidsAccountSettingsKeepsLongTermSync() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("user@example.com", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("PERIODICSYNC", "true");
		userData.putString("SYNCINTERVAL", context.getString(R.string.default_sync_interval));
		// long_term_sync is "true" before the screen opens, and the asserts check that saving
		// keeps it rather than clearing it.
		userData.putString("long_term_sync", "true");
		userData.putString("long_term_sync_interval", context.getString(R.string.default_long_term_sync_interval));
		accountManager.addAccountExplicitly(account, "secret", userData);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);

		// Android's account settings show the android:accountPreferences of the authenticator and hand the account to their intents
		XmlResourceParser authenticator = context.getResources().getXml(R.xml.authenticator);
		// Advances to the first start tag, the authenticator's root element. The loop has no body
		// because next() does all the stepping.
		while (authenticator.next() != XmlResourceParser.START_TAG)
		{
		}
		// Gives 0 when the attribute is absent; otherwise it gives the preference XML that
		// Android's account settings would show.
		int accountPreferences = authenticator.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountPreferences", 0);
		PreferenceActivity accountSettings = Robolectric.buildActivity(AndroidAccountSettings.class).setup().get();
		accountSettings.addPreferencesFromResource(accountPreferences);
		// Only the first preference's intent is used, and the account extra is added the way
		// Android's settings add it.
		Intent intent = accountSettings.getPreferenceScreen().getPreference(0).getIntent().putExtra("account", account);
		// Resolving through the package manager shows that the manifest's intent filter leads to
		// the editor, and not only that the class can be built directly.
		assertEquals(AccountPreferenceEditor.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class, intent).setup();
		AccountPreferenceEditor editor = controller.get();
		((CheckBoxPreference) editor.findPreference("sync_on_display_on")).setChecked(true);
		((CheckBoxPreference) editor.findPreference("report_broken_events")).setChecked(true);
		// a calendar renamed in the edit-calendars screen
		editor.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("name_changed", true));
		// Teardown runs the save, so the rename result delivered just above is already known when
		// the values are written.
		controller.pause().stop().destroy();

		PeriodicSync longTerm = null;
		for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, "com.android.calendar"))
		{
			// Keeps the last periodic sync whose extras mark sync_window as long_term and passes
			// over the others, such as the normal periodic sync.
			longTerm = "long_term".equals(sync.extras.getString("sync_window")) ? sync : longTerm;
		}
		assertNotNull(longTerm);
		// PeriodicSync.period is in seconds, so 604800 is 7 × 24 × 3600, seven days.
		assertEquals(604800, longTerm.period);
		assertEquals("true", accountManager.getUserData(account, "long_term_sync"));
		// the sync reads these, the last from the app's default preferences
		assertEquals("false", accountManager.getUserData(account, "sync_color_and_name"));
		assertEquals("true", accountManager.getUserData(account, "sync_on_display_on"));
		// report_broken_events goes to the app-wide default preferences rather than the account's
		// user data, so it is read back from there.
		assertEquals(true, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("report_broken_events", false));
	}
}
