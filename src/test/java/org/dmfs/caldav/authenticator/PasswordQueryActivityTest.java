package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;

import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.caldav.lib.R;
import org.dmfs.carddav.authenticator.PasswordQuery;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * A calendar sync's "password wrong" prompt opens the calendar password screen; a password that Radicale accepts replaces the account's secret, a
 * refused one keeps the old secret and shows the error.
 */
@RunWith(HttpClientTestRunner.class)
public class PasswordQueryActivityTest
{
	private Radicale radicale;
	private Context context;
	private Account account;


	@Before
	public void setUp() throws Exception
	{
		radicale = new Radicale("alice:secret");
		radicale.mkcalendar("/alice/work/", "alice", "secret", "Work", "VEVENT");
		context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		// the account as the calendar setup (finishLogin) leaves it, with an old password
		account = new Account("alice@work", context.getString(R.string.account_type));
		shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "URL", radicale.baseUrl + "/alice/work/");
		accountManager.setUserData(account, "USER", "alice");
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setPassword(account, new UserCredentialsSecret(context, "alice", "old", null).toString());
	}


	@After
	public void stopServer()
	{
		radicale.stop();
	}


	/**
	 * Enters the password into the screen started by the sync's prompt intent and waits for the check.
	 */
	private PasswordQueryActivity enter(String password) throws Exception
	{
		// the prompt intent of BaseSyncAdapter for a calendar sync
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse("password:"));
		intent.setPackage(context.getPackageName());
		intent.setClass(context, PasswordQueryActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("icon", org.dmfs.carddav.lib.IconResIds.accountIcon);
		intent.putExtra("label", org.dmfs.carddav.lib.ResourceIds.accountLabel);
		intent.putExtra("org.dmfs.PasswordQuery.notificationId", 7);
		assertEquals(PasswordQueryActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		PasswordQueryActivity activity = Robolectric.buildActivity(PasswordQueryActivity.class, intent).setup().get();
		((PasswordEdit) activity.findViewById(R.id.password)).setPassword(password);
		activity.onOkClick(null);
		// the check runs in the base class's thread (package-private field of the contacts base)
		Field task = PasswordQuery.class.getDeclaredField("task");
		task.setAccessible(true);
		((Thread) task.get(activity)).join();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}


	private String storedPassword()
	{
		// the callers store user name, password and realm in this order
		return ((UserCredentialsSecret) AuthMethod.get(context, "password:").loadStoredSecret(context, account)).getPassword();
	}


	@Test
	public void rightPasswordIsStored() throws Exception
	{
		PasswordQueryActivity activity = enter("secret");

		assertEquals("secret", storedPassword());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}


	@Test
	public void untrustedCertificateIsShownForTrust() throws Exception
	{
		radicale.stop();
		radicale = Radicale.tls("alice:secret");
		radicale.mkcalendar("/alice/work/", "alice", "secret", "Work", "VEVENT");
		AccountManager.get(context).setUserData(account, "URL", radicale.baseUrl + "/alice/work/");

		PasswordQueryActivity activity = enter("secret");

		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
			.startsWith(context.getString(org.dmfs.caldav.lib.SyncConstants.untrustedCertificateMessage)));
	}


	@Test
	public void wrongPasswordKeepsOldSecretAndShowsError() throws Exception
	{
		PasswordQueryActivity activity = enter("wrong");

		assertEquals("old", storedPassword());
		assertFalse(activity.isFinishing());
		assertEquals(context.getString(org.dmfs.carddav.lib.ResourceIds.authentication_failed),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
