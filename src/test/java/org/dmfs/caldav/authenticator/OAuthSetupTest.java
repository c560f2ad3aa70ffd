package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.dmfs.android.authenticator.AccountAuthenticator;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.caldav.lib.R;
import org.dmfs.carddav.authenticator.NullValueAccountManager;
import org.dmfs.dav.BearerGate;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.oauth2.stub.LoopbackOAuth2Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.android.calendar.CalendarProvider;


/**
 * Setting up a calendar account of an OAuth2 provider: the user signs in at the provider's stand-in, the setup lists the calendars with the token it got,
 * the user picks one, and the account exists with its OAuth2 secret and its calendar. The CalDAV server is Radicale behind a gate that takes the
 * provider's access tokens.
 */
@RunWith(HttpClientTestRunner.class)
@Config(shadows = NullValueAccountManager.class)
public class OAuthSetupTest
{
	private final static String AUTH = "oauth2:loopback#scope=calendar";

	private Radicale radicale;
	private LoopbackOAuth2Provider provider;
	private BearerGate gate;


	@Before
	public void start() throws Exception
	{
		radicale = new Radicale("alice:secret");
		radicale.mkcalendar("/alice/work/", "alice", "secret", "Work", "VEVENT");
		radicale.mkcalendar("/alice/home/", "alice", "secret", "Home", "VEVENT");
		provider = LoopbackOAuth2Provider.start();
		gate = new BearerGate(radicale, provider, "alice", "secret");
	}


	@After
	public void stop()
	{
		gate.stop();
		provider.stop();
		radicale.stop();
	}


	@Test
	public void createsTheAccountWithItsCalendar() throws Exception
	{
		CalendarProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		String type = context.getString(R.string.account_type);
		// the calendar sync adapter declared, as on a device
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", type, true, true) });

		// Android asks the app's authenticator for the setup of the auth token type, with the caller's options
		Bundle options = new Bundle();
		options.putString("url", gate.baseUrl() + "/alice/");
		Intent intent = new AccountAuthenticator(context).addAccount(null, type, AUTH, null, options).getParcelable(AccountManager.KEY_INTENT);
		intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		assertEquals(OAuthAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());

		OAuthAuthenticatorActivity setup = signIn(intent);
		setup.loginThread.join();
		shadowOf(Looper.getMainLooper()).idle();

		// the user picks "Work" of the two calendars
		ShadowActivity.IntentForResult selection = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(MultiselectActivity.class.getName(), selection.intent.getComponent().getClassName());
		ArrayList<Integer> keys = new ArrayList<Integer>();
		keys.add(selection.intent.getStringArrayListExtra("names").indexOf("Work"));
		shadowOf(setup).receiveResult(selection.intent, Activity.RESULT_OK, new Intent(selection.intent).putIntegerArrayListExtra("keys", keys));
		ShadowActivity.IntentForResult nameRequest = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(GetAccountNameActivity.class.getName(), nameRequest.intent.getComponent().getClassName());
		shadowOf(setup).receiveResult(nameRequest.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Alice").putExtra("rw", false));

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(type);
		assertEquals(1, accounts.length);
		assertEquals("Alice", accounts[0].name);
		assertEquals(AUTH, accountManager.getUserData(accounts[0], "authtoken_type"));
		// the stored secret gets a new access token from the provider, as a sync does
		AuthMethod method = AuthMethod.get(context, AUTH);
		method.createRequestFromSecret(context, method.loadStoredSecret(context, accounts[0]));
		Cursor calendars = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] {
			"calendar_displayName", "sync_events" }, "account_name=?", new String[] { "Alice" }, "sync_events DESC");
		assertEquals(2, calendars.getCount());
		assertTrue(calendars.moveToFirst());
		assertEquals("Work", calendars.getString(0));
		assertEquals(1, calendars.getInt(1));
		assertTrue(calendars.moveToNext());
		assertEquals(0, calendars.getInt(1));
		calendars.close();
		assertTrue(setup.isFinishing());
	}


	/**
	 * The user refuses access at the provider: the setup tells why and closes without a discovery.
	 */
	@Test
	public void refusedSignInEndsTheSetup() throws Exception
	{
		OAuthAuthenticatorActivity setup = signIn(new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("oauth2:loopback#scope=deny"))
			.putExtra("url", gate.baseUrl() + "/alice/"));
		assertEquals("Authorization failed: access denied", ShadowToast.getTextOfLatestToast());
		assertTrue(setup.isFinishing());
		assertNull(setup.loginThread);
	}


	/**
	 * Starts the setup screen, signs in at the provider's page it loads and hands the provider's redirect to the screen's web view client.
	 */
	private OAuthAuthenticatorActivity signIn(Intent intent) throws Exception
	{
		OAuthAuthenticatorActivity setup = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn.getHeaderField("Location"));
		return setup;
	}
}
