/*
 * Opens PasswordQueryActivity from the intent the notification carries and enters two passwords in
 * turn, first one the server refuses and then the right one. Each try calls the OK handler, joins
 * the activity's task thread and idles the main looper, then reads the secret back through the
 * password: AuthMethod.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * The sync's "password wrong" notification opens the password screen; a password that the server accepts replaces the account's secret.
 */
@RunWith(HttpClientTestRunner.class)
public class PasswordQueryActivityTest
{
	/**
	 * Server for bob with the password right; the account starts out holding old, so the first
	 * check made by the screen must fail.
	 */
	private Radicale radicale;


	@Before
	public void startServer() throws Exception
	{
		radicale = new Radicale("bob:right");
		radicale.mkaddressbook("/bob/contacts/", "bob", "right", "Contacts");
	}


	@After
	public void stopServer()
	{
		radicale.stop();
	}


	@Test
	public void newPasswordIsCheckedAndStored() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("bob", context.getString(R.string.account_type));
		shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "URL", radicale.baseUrl + "/bob/contacts/");
		accountManager.setUserData(account, "USER", "bob");
		accountManager.setUserData(account, "authtoken_type", "password:");
		// The stored secret starts with the outdated password old.
		accountManager.setPassword(account, new UserCredentialsSecret(context, "bob", "old", null).toString());

		// the intent of the notification
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse("password:"));
		intent.setPackage(context.getPackageName());
		// This prompt takes the account under the plain account key, unlike the certificate
		// prompt's org.dmfs.ACCOUNT.
		intent.putExtra("account", account);
		ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
		assertEquals(PasswordQueryActivity.class.getName(), target.activityInfo.name);

		// a password that the server refuses leaves the old secret and the screen open
		PasswordQueryActivity activity = Robolectric.buildActivity(PasswordQueryActivity.class, intent).setup().get();
		((PasswordEdit) activity.findViewById(R.id.password)).setPassword("wrong");
		activity.onOkClick(null);
		// task is read again on the second try below, as each OK click runs its own check.
		activity.task.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Reading through AuthMethod, as the sync would, shows that the refused password never
		// reached storage.
		assertEquals("old", ((UserCredentialsSecret) AuthMethod.get(context, "password:").loadStoredSecret(context, account)).getPassword());
		assertFalse(activity.isFinishing());

		((PasswordEdit) activity.findViewById(R.id.password)).setPassword("right");
		// The same open screen takes the second try.
		activity.onOkClick(null);
		activity.task.join();
		shadowOf(Looper.getMainLooper()).idle();

		UserCredentialsSecret secret = (UserCredentialsSecret) AuthMethod.get(context, "password:").loadStoredSecret(context, account);
		// the callers store user name, password and realm in this order
		assertEquals("bob", secret.getUserName());
		assertEquals("right", secret.getPassword());
		// The screen finishes only once a password has passed the server's check.
		assertTrue(activity.isFinishing());
	}
}
