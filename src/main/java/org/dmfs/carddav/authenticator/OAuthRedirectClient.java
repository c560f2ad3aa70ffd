/*
 * Intercepts every page load in the OAuth web view. URLs that start with the activity's redirect
 * URI go to the OAuth flow, and any other URL is loaded in the same web view. Every path returns
 * true, so this client always handles navigation itself.
 */
package org.dmfs.carddav.authenticator;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;
import org.dmfs.oauth2.exceptions.OAuthException;

/**
 * <p>
 * Custom {@link WebViewClient} to handle OAuth redirects.
 * </p>
 */
final class OAuthRedirectClient extends WebViewClient
{
	final OAuthAuthenticatorActivity activity;


	OAuthRedirectClient(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView webView, String url)
	{
		// only intercept if the url starts with the redirect URI
		if (url.startsWith(this.activity.redirectUri))
		{
			String reloadUrl = null;
			try
			{
				// Returns a further URL to load, or null once the flow needs no more redirects.
				reloadUrl = this.activity.oauthFlow.getAuthorizationValue(url);
			}
			catch (OAuthErrorResponseException e)
			{
				// An error code is shown with underscores turned into spaces, for example
				// access_denied becomes "access denied"; without a code a generic OAuth error is
				// shown, and in both cases the activity finishes.
				if (e.getError() != null)
				{
					Toast.makeText(this.activity,
						this.activity.getString(ResourceIds.oauthErrorWithReason,
							e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this.activity, ResourceIds.oauthError, Toast.LENGTH_SHORT)
						.show();
				}
				this.activity.finish();
				return true;
			}
			catch (OAuthException e)
			{
				Toast.makeText(this.activity, ResourceIds.oauthError,
					Toast.LENGTH_SHORT).show();
				this.activity.finish();
				return true;
			}
			if (reloadUrl == null)
			{
				// no further redirect to follow
				this.activity.startTokenRefresh(this.activity.url);
				// Starts the token refresh for the activity's URL and shows dialog 1.
				this.activity.showDialog(1);
			}
			else
			{
				webView.loadUrl(reloadUrl);
			}
		}
		else
		{
			// Non-redirect URLs are loaded explicitly because returning true stops the web view
			// from loading them on its own.
			webView.loadUrl(url);
		}
		return true;
	}
}
