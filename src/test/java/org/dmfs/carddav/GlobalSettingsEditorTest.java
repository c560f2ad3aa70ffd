/*
 * Builds GlobalSettingsEditor against a shadowed AccountManager and checks its preferences: the
 * account_list category holds one entry per account of the app's type, and the account_settings
 * and account_import_contacts entries carry intents that resolve to the expected screens, through
 * AccountListActivity where an account has to be chosen.
 */
package org.dmfs.carddav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceCategory;

import org.dmfs.android.contactutils.gui.CopyAllContactsActivity;
import org.dmfs.caldav.lib.AccountPreferenceEditor;
import org.dmfs.carddav.authenticator.AccountListActivity;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The launcher screen of the address-book app lists the app's accounts, sorted by name, and no account of another type.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsEditorTest
{
	@Test
	public void listsTheAccountsOfTheApp()
	{
		Context context = RuntimeEnvironment.getApplication();
		String type = context.getString(R.string.account_type);
		AccountManager accountManager = AccountManager.get(context);
		// work is added before Home so the order check proves sorting, not insertion order; both
		// byte order ('H' 72 before 'w' 119) and case-insensitive order put Home first.
		shadowOf(accountManager).addAccount(new Account("work", type));
		shadowOf(accountManager).addAccount(new Account("Home", type));
		// An account of a foreign type, which must not appear in the list.
		shadowOf(accountManager).addAccount(new Account("other", "com.example.other"));
		// the system's sync settings screen, which the entries of the list open
		ResolveInfo syncSettings = new ResolveInfo();
		syncSettings.activityInfo = new ActivityInfo();
		syncSettings.activityInfo.packageName = "com.android.settings";
		syncSettings.activityInfo.name = "AccountSyncSettings";
		// Gives Robolectric's package manager a target for the sync settings action that the list
		// entries point to.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.ACCOUNT_SYNC_SETTINGS"), syncSettings);

		GlobalSettingsEditor editor = Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get();

		PreferenceCategory list = (PreferenceCategory) editor.findPreference("account_list");
		// Two entries, because the account of the foreign type is filtered out.
		assertEquals(2, list.getPreferenceCount());
		assertEquals("Home", list.getPreference(0).getTitle());
		assertEquals("work", list.getPreference(1).getTitle());
	}


	/**
	 * The account management entries open the settings of the chosen account and the contact copy screen.
	 */
	@Test
	public void opensAccountSettingsAndContactImport()
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("Home", context.getString(R.string.account_type));
		shadowOf(AccountManager.get(context)).addAccount(account);
		GlobalSettingsEditor editor = Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get();

		// one account: the list goes straight to its settings
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, editor.findPreference("account_settings").getIntent()).create()
			.get();
		Intent settings = shadowOf(list).getNextStartedActivity();
		assertEquals(account, settings.getParcelableExtra("account"));
		// Resolving through the manifest checks that the intent really opens
		// AccountPreferenceEditor, not just that it names it.
		assertEquals(AccountPreferenceEditor.class.getName(), context.getPackageManager().resolveActivity(settings, 0).activityInfo.name);

		Intent copy = editor.findPreference("account_import_contacts").getIntent();
		// The import entry resolves to CopyAllContactsActivity directly, without going through the
		// account list.
		assertEquals(CopyAllContactsActivity.class.getName(), context.getPackageManager().resolveActivity(copy, 0).activityInfo.name);
	}
}
