/*
 * Intercepts navigation in the OAuth2 dialog's WebView. It handles a URL only if the URL starts
 * with the session's redirect URI and authorization has not happened yet. A background thread then
 * builds the secret from the refresh token and the auth token from the access token. It hands both
 * back to the activity on the UI thread.
 */
package org.dmfs.android.authenticator;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthProtocolException;

/**
 * Watches the OAuth2 authorization dialog of an {@link OAuth2AuthenticatorActivity}. When the provider redirects to the redirect URI, it exchanges the code
 * for tokens and returns them as the result of the activity.
 */
final class AuthWebViewClient extends WebViewClient
{
	private final OAuth2AuthenticatorActivity activity;


	AuthWebViewClient(OAuth2AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		String redirectUri = activity.session.getRedirectUri();
		if (redirectUri == null || !url.startsWith(redirectUri) || activity.authorized)
		{
			return false;
		}

		try
		{
			// If the session returns a value for this URL, the WebView loads the URL as usual; if
			// it throws, the activity is cancelled.
			if (activity.session.getAuthorizationValue(url) != null)
			{
				return false;
			}
		}
		catch (OAuthException | OAuthProtocolException e)
		{
			activity.setResult(OAuth2AuthenticatorActivity.RESULT_CANCELED);
			activity.finish();
			return true;
		}

		// Setting authorized first sends later redirects through the early return above, so the
		// exchange runs only once.
		activity.authorized = true;
		activity.showDialog(928);
		new Thread()
		{
			@Override
			public void run()
			{
				OAuth2Secret secret = null;
				OAuth2AuthToken token = null;
				try
				{
					secret = new OAuth2Secret(activity, activity.session.getRefreshToken(), activity.getIntent().getData().getSchemeSpecificPart(), null);
					// The expiry is now plus expires-in times 1000; for example, 3600 gives now
					// plus 3,600,000 ms.
					token = new OAuth2AuthToken(activity, activity.session.getAccessToken(), System.currentTimeMillis() + activity.session.getExpiresIn()
						* 1000, null);
				}
				catch (IOException | OAuthException | OAuthProtocolException e)
				{
					// A failure leaves the secret null, and a null secret cancels the activity
					// below even if a token was made.
					secret = null;
				}
				final OAuth2Secret resultSecret = secret;
				final OAuth2AuthToken resultToken = token;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (resultSecret != null)
						{
							activity.returnResult(resultSecret, resultToken);
						}
						else
						{
							activity.setResult(OAuth2AuthenticatorActivity.RESULT_CANCELED);
						}
						activity.finish();
					}
				});
			}
		}.start();
		return true;
	}
}
