/*
 * Runs an OAuth2 authorization in a WebView for an account. onCreate builds an OAuth2 session from
 * the intent's data URI and applies the account's proxy. It then loads the authorization URL in a
 * fresh WebView with cookies cleared and reads the notification id. Creation failures end the
 * activity: a missing session closes it silently, and an OAuth error also shows a toast. Dialog
 * 928 is a cancelable progress dialog whose cancel listener receives this activity.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import org.dmfs.android.authenticator.AbstractAuthenticatorActivity;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;

public class OAuth2PasswordCheck extends AbstractAuthenticatorActivity
{
	private WebView webView;
	/**
	 * These fields are package-private, so helper classes in this package, such as the web view
	 * client and the listeners that receive this activity, can read and set them.
	 */
	Uri dataUri;
	int notificationId;
	String redirectUri;
	Account account;
	OAuth2Client oAuth2Flow;
	boolean done = false;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		Intent intent = getIntent();
		dataUri = intent.getData();
		account = intent.<Account> getParcelableExtra("account");

		try
		{
			// A reflection failure is only printed and leaves oAuth2Flow null, which the following
			// check turns into finish().
			oAuth2Flow = new OAuth2(this, dataUri).createSession();
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}

		if (oAuth2Flow == null)
		{
			finish();
			return;
		}

		oAuth2Flow.setProxy(ProxyHelper.getProxyHost(this, account));
		redirectUri = oAuth2Flow.getRedirectUri();
		oAuth2Flow.authorize();

		String url;

		try
		{
			// The URL must be fetched after authorize(); on an OAuth error url stays unused
			// because the activity finishes.
			url = oAuth2Flow.getAuthorizationValue(null);
		}
		catch (OAuthErrorResponseException e1)
		{
			e1.printStackTrace();
			url = null;
			Toast.makeText(this, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		catch (OAuthException e1)
		{
			e1.printStackTrace();
			url = null;
			Toast.makeText(this, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// All cookies are removed so the login page cannot reuse a session stored earlier;
		// createInstance is required before CookieManager is used on older API levels.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();

		webView = new WebView(this);
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new OAuth2WebViewClient(this));

		// The id may arrive as a String or an int extra. A non-numeric string such as "abc" gives
		// -1, and a missing extra of either kind also yields -1.
		String id = intent.getStringExtra("org.dmfs.PasswordQuery.notificationId");
		if (id != null)
		{
			try
			{
				notificationId = Integer.parseInt(id);

			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = intent.getIntExtra("org.dmfs.PasswordQuery.notificationId", -1);
		}

	}

	/**
	 * Closes the screen when the user cancels the authorization.
	 */
	void onCancelled()
	{
		finish();
	}


	/**
	 * Any id other than 928 returns null, so no dialog is created for it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog = null;

		switch(id)
		{
		case 928:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(ResourceIds.progress_dialog_message));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new OAuth2CancelListener(this));
			break;
		}
		return dialog;
	}
}
