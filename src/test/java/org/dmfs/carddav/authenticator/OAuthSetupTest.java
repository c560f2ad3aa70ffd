/*
 * Runs the OAuth2 path of account setup against three local servers: Radicale holds the address
 * book, LoopbackOAuth2Provider signs the user in, and BearerGate sits in front of Radicale and
 * accepts the provider's tokens. The WebView is not driven: the test fetches the sign-in URL
 * itself, stops at the redirect, hands its Location to the activity's WebViewClient, then joins
 * loginThread and idles the main looper for each background step. One test passes the gate's URL
 * in the addAccount options and ends with an account; the other passes no options and ends in the
 * connection error dialog.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.dmfs.android.asd.discovery.Provider;
import org.dmfs.android.authenticator.AccountAuthenticator;
import org.dmfs.carddav.lib.AccountChooserActivity2;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.BearerGate;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.oauth2.stub.LoopbackOAuth2Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import com.android.contacts.ContactsProvider;


/**
 * Setting up an address book of an OAuth2 provider: the user signs in at the provider's stand-in, the setup lists the address books with the token it
 * got, and the account exists with its address book. The CardDAV server is Radicale behind a gate that takes the provider's access tokens.
 */
@RunWith(HttpClientTestRunner.class)
@Config(shadows = NullValueAccountManager.class)
public class OAuthSetupTest
{
	/**
	 * Auth URI of the loopback provider; it must come back both as the chooser's intent data and
	 * as the account's authtoken_type.
	 */
	private final static String AUTH = "oauth2:loopback#scope=contacts";

	private Radicale radicale;
	private LoopbackOAuth2Provider provider;
	private BearerGate gate;


	@Before
	public void start() throws Exception
	{
		radicale = new Radicale("bob:pw");
		radicale.mkaddressbook("/bob/contacts/", "bob", "pw", "Work");
		provider = LoopbackOAuth2Provider.start();
		// The gate is built on the running server and provider, so it is created last.
		gate = new BearerGate(radicale, provider, "bob", "pw");
	}


	@After
	public void stop()
	{
		// Stopped in reverse order of creation, the gate before the services behind it.
		gate.stop();
		provider.stop();
		radicale.stop();
	}


	@Test
	public void createsTheAccountWithItsAddressBook() throws Exception
	{
		ContactsProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		String type = context.getString(R.string.account_type);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.contacts", type, true, true) });

		// Android's Add account with the caller's options: the provider chooser, where the user picks the OAuth2 provider
		Bundle defaults = new Bundle();
		defaults.putString("auth", AUTH);
		Bundle options = new Bundle();
		options.putBundle("defaults", defaults);
		// The url option points at the gate rather than at Radicale, so the setup's requests go
		// through the gate.
		options.putString("url", gate.baseUrl() + "/bob/contacts/");
		Intent chooserIntent = new AccountAuthenticator(context).addAccount(null, type, null, null, options).getParcelable(AccountManager.KEY_INTENT);
		AccountChooserActivity2 chooser = Robolectric.buildActivity(AccountChooserActivity2.class, chooserIntent).setup().get();
		ListView providers = (ListView) chooser.findViewById(android.R.id.list);
		// Position 1 is the OAuth2 provider, named from the app's resources; position 0 opened the
		// password form in AccountSetupTest.
		assertEquals(context.getString(R.string.oauth2_provider_name), ((Provider) providers.getItemAtPosition(1)).name);
		shadowOf(providers).performItemClick(1);
		Intent intent = shadowOf(chooser).getNextStartedActivity();
		assertEquals(AUTH, intent.getDataString());
		assertEquals(OAuthAuthenticatorActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		OAuthAuthenticatorActivity setup = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
		// Fetches the page the WebView was told to load, with redirects off so that the provider's
		// 302 and its Location header can be read.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		// Handing the redirect target to the WebViewClient plays the WebView's navigation, from
		// which the activity takes the sign-in result and starts loginThread.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn.getHeaderField("Location"));
		// the address book listing, then the check of the one address book
		for (int i = 0; i < 2; ++i)
		{
			// As in the password setup, the first result starts a second thread, so the field is
			// read anew each round.
			setup.loginThread.join();
			shadowOf(Looper.getMainLooper()).idle();
		}

		ShadowActivity.IntentForResult nameRequest = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(GetAccountNameActivity.class.getName(), nameRequest.intent.getComponent().getClassName());
		shadowOf(setup).receiveResult(nameRequest.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Work").putExtra("rw", false));

		Account[] accounts = AccountManager.get(context).getAccountsByType(type);
		assertEquals(1, accounts.length);
		assertEquals("Work", accounts[0].name);
		// The account keeps the OAuth2 auth URI, scope included, as its token type.
		assertEquals(AUTH, AccountManager.get(context).getUserData(accounts[0], "authtoken_type"));
		// the daily periodic contact sync
		assertEquals(86400, android.content.ContentResolver.getPeriodicSyncs(accounts[0], "com.android.contacts").get(0).period);
		assertTrue(setup.isFinishing());
	}


	/**
	 * Android's plain Add account (no options): the OAuth2 entry signs in with the chooser's auth URI and, lacking a server URL, ends in the screen's
	 * error message.
	 */
	@Test
	public void plainAddAccountEndsInTheErrorMessage() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Null options: neither the auth default nor a server url reaches the chooser.
		Intent chooserIntent = new AccountAuthenticator(context).addAccount(null, context.getString(R.string.account_type), null, null, null)
			.getParcelable(AccountManager.KEY_INTENT);
		AccountChooserActivity2 chooser = Robolectric.buildActivity(AccountChooserActivity2.class, chooserIntent).setup().get();
		// The same OAuth2 entry at position 1, which signs in with the auth URI the chooser itself
		// carries.
		shadowOf((ListView) chooser.findViewById(android.R.id.list)).performItemClick(1);
		OAuthAuthenticatorActivity setup = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, shadowOf(chooser).getNextStartedActivity()).setup()
			.get();
		WebView webView = (WebView) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		// The 302 is not asserted here; only the Location header is needed.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn.getHeaderField("Location"));
		setup.loginThread.join();
		// A single round: without a server URL the login thread's result is the error.
		shadowOf(Looper.getMainLooper()).idle();

		// The dialog's message carries the connection error text from the app's resources.
		assertEquals(context.getString(R.string.error_connection_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
