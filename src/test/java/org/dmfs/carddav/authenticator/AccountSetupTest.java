/*
 * Drives account setup against a local Radicale server as a user would: fill in
 * AuthenticatorActivity's form, call its OK handler, then join workerThread and idle the main
 * looper after each background step so that its result reaches the UI thread. Screens the activity
 * starts for a result, such as the name prompt and the address book choice, are answered with
 * receiveResult, and the account is then read back from AccountManager. NullValueAccountManager
 * shadows the account manager in every test here, and each test gets a fresh server from the
 * Before and After methods.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.dmfs.android.authenticator.AccountAuthenticator;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.carddav.lib.AccountChooserActivity2;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import com.android.contacts.ContactsProvider;


/**
 * Creating an account as Android does it: the authenticator returns the provider chooser, the chosen provider's setup form finds the address book on
 * Radicale, the user names the account, and the account exists with its address book.
 */
@RunWith(HttpClientTestRunner.class)
@Config(shadows = NullValueAccountManager.class)
public class AccountSetupTest
{
	/**
	 * Plain HTTP server for bob with password pw, created anew for each test; the TLS test starts
	 * one more of its own.
	 */
	private Radicale radicale;


	@Before
	public void startServer() throws Exception
	{
		radicale = new Radicale("bob:pw");
		// Its display name, Private, is what the name screen is later expected to offer.
		radicale.mkaddressbook("/bob/contacts/", "bob", "pw", "Private");
	}


	@After
	public void stopServer()
	{
		radicale.stop();
	}


	@Test
	public void createsTheAccountWithItsAddressBook() throws Exception
	{
		ContactsProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		String type = context.getString(R.string.account_type);
		// the contacts sync adapter as the manifest declares it
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.contacts", type, true, true) });

		// With no options the authenticator answers with an intent rather than an account, and
		// that intent opens the provider chooser.
		Bundle result = new AccountAuthenticator(context).addAccount(null, type, null, null, null);
		Intent chooserIntent = result.getParcelable(AccountManager.KEY_INTENT);
		AccountChooserActivity2 chooser = Robolectric.buildActivity(AccountChooserActivity2.class, chooserIntent).setup().get();
		ListView providers = (ListView) chooser.findViewById(android.R.id.list);
		// Position 0 is the password provider, as the resolution check below confirms by landing
		// on AuthenticatorActivity.
		shadowOf(providers).performItemClick(0);
		Intent setupIntent = shadowOf(chooser).getNextStartedActivity();
		ResolveInfo target = context.getPackageManager().resolveActivity(setupIntent, 0);
		assertEquals(AuthenticatorActivity.class.getName(), target.activityInfo.name);

		AuthenticatorActivity setup = Robolectric.buildActivity(AuthenticatorActivity.class, setupIntent).setup().get();
		((EditText) setup.findViewById(R.id.url)).setText(radicale.baseUrl + "/");
		((EditText) setup.findViewById(R.id.username)).setText("bob");
		((PasswordEdit) setup.findViewById(R.id.password)).setPassword("pw");
		// Starts the background setup with the form as filled in above.
		setup.onOkClick(null);
		// the address book listing, then the check of the one address book
		for (int i = 0; i < 2; ++i)
		{
			// The field is read again each round because idling the first round's result starts a
			// new worker for the address book check; joining before idling makes sure the worker's
			// result is already posted.
			setup.workerThread.join();
			shadowOf(Looper.getMainLooper()).idle();
		}

		// the account name screen
		ShadowActivity.IntentForResult nameRequest = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(GetAccountNameActivity.class.getName(), nameRequest.intent.getComponent().getClassName());
		// The address book's display name arrives as the prefilled account name.
		assertEquals("Private", nameRequest.intent.getStringExtra("aname"));
		// Answering OK with another name and rw false completes setup, and the returned name, not
		// the prefilled one, becomes the account's name.
		shadowOf(setup).receiveResult(nameRequest.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Bob's contacts").putExtra("rw", false));

		Account[] accounts = AccountManager.get(context).getAccountsByType(type);
		assertEquals(1, accounts.length);
		assertEquals("Bob's contacts", accounts[0].name);
		// The stored URL is the address book's own, found by listing from the bare base URL typed
		// into the form.
		assertEquals(radicale.baseUrl + "/bob/contacts/", AccountManager.get(context).getUserData(accounts[0], "address_book_url"));
		assertTrue(android.content.ContentResolver.getSyncAutomatically(accounts[0], "com.android.contacts"));
		// the periodic contact sync at the default interval (in seconds)
		assertEquals(Long.parseLong(context.getString(R.string.default_sync_interval)) / 1000,
			android.content.ContentResolver.getPeriodicSyncs(accounts[0], "com.android.contacts").get(0).period);
		assertTrue(setup.isFinishing());
	}


	/**
	 * A server with a self-signed certificate: one Accept of the certificate leads on to the choice of the address books and to the account, whose
	 * sync then trusts the certificate.
	 */
	@Test
	public void oneAcceptOfTheServerCertificateLeadsToTheAccount() throws Exception
	{
		// A separate TLS server with a self-signed certificate and two address books, so that
		// setup must ask which one to use.
		Radicale tls = Radicale.tls("bob:pw");
		try
		{
			tls.mkaddressbook("/bob/contacts/", "bob", "pw", "Private");
			tls.mkaddressbook("/bob/work/", "bob", "pw", "Work");
			ContactsProvider.register();
			Context context = RuntimeEnvironment.getApplication();
			ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.contacts",
				context.getString(R.string.account_type), true, true) });
			// Started directly with the setup action and the password: auth URI, skipping the
			// provider chooser.
			AuthenticatorActivity setup = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse("password:"))).setup().get();
			((EditText) setup.findViewById(R.id.url)).setText(tls.baseUrl + "/");
			((EditText) setup.findViewById(R.id.username)).setText("bob");
			((PasswordEdit) setup.findViewById(R.id.password)).setPassword("pw");
			setup.onOkClick(null);
			setup.workerThread.join();
			// The first worker fails on the unknown certificate, and idling puts the prompt on
			// screen.
			shadowOf(Looper.getMainLooper()).idle();
			// one Accept of the certificate shown
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Accepting starts the listing again on a new worker, which is joined and idled like
			// the first.
			setup.workerThread.join();
			shadowOf(Looper.getMainLooper()).idle();

			ShadowActivity.IntentForResult choice = shadowOf(setup).getNextStartedActivityForResult();
			assertEquals(MultiselectActivity.class.getName(), choice.intent.getComponent().getClassName());
			// The index is looked up in the summaries the activity passed out, so /bob/work/ is
			// chosen whatever the listing order; for summaries [/bob/contacts/, /bob/work/] the
			// key would be 1.
			shadowOf(setup).receiveResult(choice.intent, Activity.RESULT_OK,
				new Intent().putExtra("key", choice.intent.getStringArrayListExtra("summaries").indexOf("/bob/work/")));
			setup.workerThread.join();
			// The chosen book gets its own check on a further worker before the name screen is
			// started.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult nameRequest = shadowOf(setup).getNextStartedActivityForResult();
			shadowOf(setup).receiveResult(nameRequest.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Work").putExtra("rw", false));

			Account account = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type))[0];
			// Only the chosen book, /bob/work/, is stored, not the first one listed.
			assertEquals(tls.baseUrl + "/bob/work/", AccountManager.get(context).getUserData(account, "URL"));
			// the certificate names the host, so its check stays on
			assertEquals("false", AccountManager.get(context).getUserData(account, "no_hostname_verification"));
			// A full sync succeeds without a new prompt, so the certificate accepted during setup
			// is trusted by the sync as well.
			assertTrue(new SyncAdapter(context).performAccountSync(account, new Bundle(), "com.android.contacts",
				AuthMethod.get(context, "password:").createRequestForAccount(context, account).getAuthHandler(context)));
		}
		finally
		{
			tls.stop();
		}
	}


	/**
	 * Editing an existing account with a password that the server refuses keeps the account's password and leaves the form open.
	 */
	@Test
	public void refusedPasswordOfAnExistingAccountIsNotStored() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("Bob's contacts", context.getString(R.string.account_type));
		String secret = new UserCredentialsSecret(context, "bob", "pw", null).toString();
		// The account exists before the form opens, holding bob's secret for the password pw.
		accountManager.addAccountExplicitly(account, secret, null);

		// The url, accountname and username extras prefill the form for this account, so only the
		// password is entered.
		AuthenticatorActivity setup = Robolectric.buildActivity(AuthenticatorActivity.class,
			new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse("password:")).putExtra("url", radicale.baseUrl + "/")
				.putExtra("accountname", account.name).putExtra("username", "bob")).setup().get();
		((PasswordEdit) setup.findViewById(R.id.password)).setPassword("wrong");
		setup.onOkClick(null);
		setup.workerThread.join();
		shadowOf(Looper.getMainLooper()).idle();

		// The refused password must not overwrite the stored secret, compared here in its full
		// string form.
		assertEquals(secret, accountManager.getPassword(account));
		// The form stays open for another try.
		assertFalse(setup.isFinishing());
	}
}
