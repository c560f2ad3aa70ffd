/*
 * Runs the OAuth2 account path against a provider on loopback that is started before each test and
 * stopped after it. The sign-in activity's web view is pointed at the authorization URL, the
 * provider's redirect is handed to its web view client, and the result intent carries the secret
 * and the access token. These are stored on an account, sent as a bearer header to a loopback
 * resource and renewed by reauthentication. Other tests check that provider errors surface as
 * OAuthErrorResponseException or AuthException, and that a re-sign-in through updateCredentials
 * stores new tokens.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.dmfs.android.authenticator.auth.OAuth2AuthHandler;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.authenticator.OAuth2PasswordCheck;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;
import org.dmfs.oauth2.stub.LoopbackOAuth2Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class OAuth2Test
{
	/**
	 * Its string form is also the auth token type under which tokens are stored on the account and
	 * peeked back; the refusal test swaps the scope for deny.
	 */
	private final static Uri AUTH_URI = Uri.parse("oauth2:loopback#scope=calendar");

	private final Context context = RuntimeEnvironment.getApplication();
	private final AccountManager accountManager = AccountManager.get(context);
	private final Account account = new Account("jane@loopback", AccountTypeUtils.getAccountType(context));
	private LoopbackOAuth2Provider provider;


	@Before
	public void startProvider() throws Exception
	{
		// Started before and stopped after every test, so each test talks to its own provider
		// instance.
		provider = LoopbackOAuth2Provider.start();
	}


	@After
	public void stopProvider()
	{
		provider.stop();
	}


	/**
	 * Follow the authorization URL to the provider's redirect, as the browser would.
	 */
	private static String redirectOf(String authorizationUrl) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
		// Redirects are not followed, so the 302 and its Location header, which carries the code
		// or error meant for the client, can be read directly.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}


	@Test
	public void codeExchangeAndRefreshGiveTokensStoredOnTheAccount() throws Exception
	{
		// the sign-in screen: the provider's redirect is handed to the web view client
		Activity activity = Robolectric.buildActivity(OAuth2AuthenticatorActivity.class, new Intent(Intent.ACTION_VIEW, AUTH_URI)).setup().get();
		WebView webView = findWebView(activity);
		// The web view under Robolectric loads nothing, so the URL it was asked to load is fetched
		// here and its redirect is handed on as a browser would.
		String redirect = redirectOf(Shadows.shadowOf(webView).getLastLoadedUrl());
		// A true return means the client handles the redirect itself instead of letting the web
		// view load it.
		assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		ShadowActivity shadow = Shadows.shadowOf(activity);
		// The code exchange may finish after the call above returns, so the main looper is idled
		// every 50 ms, for at most 100 rounds or about five seconds, until the activity finishes
		// with its result.
		for (int i = 0; i < 100 && !activity.isFinishing(); ++i)
		{
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		OAuth2Secret secret = shadow.getResultIntent().getParcelableExtra("org.dmfs.android.authenticator.RESULT_SECRET");
		OAuth2AuthToken token = shadow.getResultIntent().getParcelableExtra("org.dmfs.android.authenticator.RESULT_AUTH_TOKEN");
		assertTrue(provider.isValid(token.getAccessToken()));

		// stored as the account setup stores them
		accountManager.addAccountExplicitly(account, secret.toString(), null);
		// Stores the auth method's type and the token under the same key string that peekAuthToken
		// uses below.
		accountManager.setUserData(account, "authtoken_type", AUTH_URI.toString());
		accountManager.setAuthToken(account, AUTH_URI.toString(), token.toString());

		// a valid cached token is used as it is
		AuthRequest request = AuthMethod.get(context, AUTH_URI).createRequestForAccount(context, account);
		// A still-valid cached token goes out unchanged as a Bearer header.
		assertEquals("Bearer " + token.getAccessToken(), LoopbackResource.authorizationOf(request.getAuthHandler(context)));

		// reauthentication gets a new access token with the refresh token and stores it
		request.reauthenticate(context, account);
		// reauthenticate stores the new token on the account; it is read back from its stored
		// string and loaded before its fields are used.
		OAuth2AuthToken refreshed = new OAuth2AuthToken(accountManager.peekAuthToken(account, AUTH_URI.toString()));
		refreshed.load(context);
		assertNotEquals(token.getAccessToken(), refreshed.getAccessToken());
		assertTrue(provider.isValid(refreshed.getAccessToken()));
		// 3000 * 1000 ms is 50 minutes, so the new expiry, in epoch milliseconds, must lie at
		// least that far ahead.
		assertTrue(refreshed.getExpiryTime() > System.currentTimeMillis() + 3000 * 1000);
		assertTrue(request.getAuthHandler(context) instanceof OAuth2AuthHandler);
		assertEquals("Bearer " + refreshed.getAccessToken(), LoopbackResource.authorizationOf(request.getAuthHandler(context)));
	}


	private static WebView findWebView(Activity activity)
	{
		// The activity's content frame holds the web view as its first child; the cast fails if
		// the layout puts anything else first.
		android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}


	@Test
	public void errorRepliesRaiseTheOAuthException() throws Exception
	{
		OAuth2Client session = new OAuth2(context, AUTH_URI).createSession();
		try
		{
			// An unknown refresh token makes the provider reply with invalid_grant, and the client
			// raises that error code.
			session.requestToken("revoked");
			fail("refresh with an unknown token accepted");
		}
		catch (OAuthErrorResponseException e)
		{
			assertEquals("invalid_grant", e.getError());
		}

		// a sync of an account whose grant was revoked fails with AuthException, which asks the user to sign in again
		accountManager.addAccountExplicitly(account, new OAuth2Secret(context, "revoked", "loopback", null).toString(), null);
		try
		{
			// Creating the request tries the revoked grant; the provider's invalid_grant comes
			// back as AuthException with the error in its message, and no token is left on the
			// account.
			AuthMethod.get(context, AUTH_URI).createRequestForAccount(context, account);
			fail("no AuthException");
		}
		catch (AuthException e)
		{
			assertTrue(e.getMessage().contains("invalid_grant"));
		}
		assertNull(accountManager.peekAuthToken(account, AUTH_URI.toString()));

		// asked for a token, the account authenticator answers with the password screen
		Intent query = new AccountAuthenticator(context).getAuthToken(null, account, AUTH_URI.toString(), null).getParcelable(AccountManager.KEY_INTENT);
		// With the grant gone, getAuthToken returns an intent for the password screen instead of a
		// token, and carries the account in its extras.
		assertEquals("org.dmfs.carddav.authenticator.QUERY_PASSWORD", query.getAction());
		assertEquals(account, query.getParcelableExtra("account"));
	}


	/**
	 * Android's re-sign-in of an OAuth2 account (updateCredentials): the sign-in screen stores the new tokens and returns the account.
	 */
	@Test
	public void reSignInStoresNewTokensAndReturnsTheAccount() throws Exception
	{
		// The stored secret holds a refresh token that the provider rejects, so only the sign-in
		// screen can bring the account back.
		String revoked = new OAuth2Secret(context, "revoked", "loopback", null).toString();
		accountManager.addAccountExplicitly(account, revoked, null);
		Intent intent = new AccountAuthenticator(context).updateCredentials(null, account, AUTH_URI.toString(), null).getParcelable(AccountManager.KEY_INTENT);
		// The intent from updateCredentials must resolve to OAuth2PasswordCheck, which the test
		// then starts with that same intent.
		assertEquals(OAuth2PasswordCheck.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		Activity activity = Robolectric.buildActivity(OAuth2PasswordCheck.class, intent).setup().get();
		WebView webView = findWebView(activity);
		Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirectOf(Shadows.shadowOf(webView).getLastLoadedUrl()));
		// Same wait as in the first test: idle the main looper until the activity finishes, giving
		// up after about five seconds.
		for (int i = 0; i < 100 && !activity.isFinishing(); ++i)
		{
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(account.name, shadow.getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(account.type, shadow.getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		// A changed account password shows that the new secret replaced the revoked one.
		assertNotEquals(revoked, accountManager.getPassword(account));
	}


	@Test
	public void refusedAuthorizationRaisesTheOAuthException() throws Exception
	{
		// The deny scope makes the provider answer authorization with an access_denied redirect.
		OAuth2Client session = new OAuth2(context, Uri.parse("oauth2:loopback#scope=deny")).createSession();
		session.authorize();
		try
		{
			// Called with null, getAuthorizationValue gives the URL that redirectOf fetches;
			// called with the redirect, it reads the reply and throws on the error.
			session.getAuthorizationValue(redirectOf(session.getAuthorizationValue(null)));
			fail("refusal taken as authorization");
		}
		catch (OAuthErrorResponseException e)
		{
			assertEquals("access_denied", e.getError());
		}
	}
}
