/*
 * Walks the launcher's delete entry with a single account: the preference's intent opens
 * AccountListActivity, whose first started activity carries the account and resolves to
 * DeleteAccountActivity, and confirming there leaves no account of the app's type.
 */
package org.dmfs.carddav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.dmfs.carddav.authenticator.AccountListActivity;
import org.dmfs.carddav.authenticator.DeleteAccountActivity;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/**
 * The "delete an account" entry of the launcher screen goes through the account list to the confirmation, which removes the account.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest
{
	@Test
	public void deletesTheAccountThroughTheAccountList()
	{
		Context context = RuntimeEnvironment.getApplication();
		String type = context.getString(R.string.account_type);
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("Home", type);
		shadowOf(accountManager).addAccount(account);

		GlobalSettingsEditor editor = Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get();
		Intent listIntent = editor.findPreference("account_delete").getIntent();
		assertEquals(AccountListActivity.class.getName(), listIntent.getComponent().getClassName());

		// one account: the list goes straight to the action
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, listIntent).create().get();
		// With only one account the list starts the next screen from create(), so the intent is
		// already recorded without any click.
		Intent deleteIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(account, deleteIntent.getParcelableExtra("account"));
		ResolveInfo target = context.getPackageManager().resolveActivity(deleteIntent, 0);
		assertEquals(DeleteAccountActivity.class.getName(), target.activityInfo.name);

		DeleteAccountActivity confirmation = Robolectric.buildActivity(DeleteAccountActivity.class, deleteIntent).setup().get();
		// Calls the OK handler directly instead of clicking a button, passing no view.
		confirmation.onOkClick(null);
		// Main-thread work queued by the removal runs here, before the accounts are counted.
		ShadowLooper.idleMainLooper();

		assertEquals(0, accountManager.getAccountsByType(type).length);
	}
}
