/*
 * Activity that shows the OAuth2 authorization page in a WebView with JavaScript enabled. onCreate
 * builds a session from the intent's data URI through OAuth2.createSession and starts
 * authorization against a fixed redirect address. It then loads the resulting authorization URL
 * and attaches an AuthWebViewClient that is given this activity. onCreateDialog supplies a
 * cancelable, indeterminate progress dialog whose cancellation is handled by CancelListener.
 */
package org.dmfs.android.authenticator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthProtocolException;

public class OAuth2AuthenticatorActivity extends AbstractAuthenticatorActivity
{
	private Uri redirectUri;

	OAuth2Client session;

	private WebView webView;

	boolean authorized = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String authUrl = null;

		redirectUri = getIntent().getData();
		try
		{
			// The intent's data URI serves as the auth URI, and the factory named in resources
			// supplies the credentials and endpoints.
			session = new OAuth2(this, redirectUri).createSession();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		session.authorize("http://localhost:7899");
		try
		{
			authUrl = session.getAuthorizationValue(null);
		}
		catch (OAuthProtocolException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}

		webView = new WebView(this);

		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(authUrl);
		webView.setWebViewClient(new AuthWebViewClient(this));
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only id 928 produces a dialog; any other id gets null.
		switch (id)
		{
			// progress dialog
			case 928:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.progress_message));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new CancelListener(this));
				return dialog;
			default:
				return null;
		}
	}

}
