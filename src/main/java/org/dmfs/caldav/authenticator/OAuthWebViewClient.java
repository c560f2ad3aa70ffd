/*
 * Watches the OAuth login page in a WebView and catches the redirect back to the activity's
 * redirect URI. Before Honeycomb this happens in onPageStarted; from Honeycomb on it happens in
 * shouldOverrideUrlLoading, and each method falls back to default handling on the other versions.
 * The redirect URL goes to the OAuth flow. An error response shows a toast and finishes the
 * activity. A null result starts the login thread for the server URL and shows dialog 1. A
 * non-null result lets loading continue.
 */
package org.dmfs.caldav.authenticator;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.caldav.lib.R;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;
import org.dmfs.oauth2.exceptions.OAuthException;

/**
 * A {@link WebViewClient} for the OAuth login web page.
 */
final class OAuthWebViewClient
		extends WebViewClient
{
	final OAuthAuthenticatorActivity activity;


	OAuthWebViewClient(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// A redirect seen while the login thread is still alive gets default handling, so no
			// second thread is started for it.
			if (url.startsWith(this.activity.redirectUri) && !(this.activity.loginThread != null && this.activity.loginThread.isAlive()))
			{
				// Loading is stopped so the WebView does not request the redirect URI itself.
				view.stopLoading();
				String token = null;
				try
				{
					token = this.activity.oauth2Flow.getAuthorizationValue(url);
				}
				catch (OAuthErrorResponseException e)
				{
					String error = e.getError();
					if (error != null)
					{
						// Underscores in the OAuth error code become spaces, e.g. "access_denied"
						// is shown as "access denied".
						Toast.makeText(this.activity, this.activity.getString(R.string.oauth_error_format, error.replace("_", " ")),
							Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(this.activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
					}
					this.activity.finish();
					return;
				}
				catch (OAuthException e)
				{
					Toast.makeText(this.activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
					this.activity.finish();
					return;
				}
				// A null value from the flow is what starts discovery; on this path the page is
				// left to load normally otherwise.
				if (token == null)
				{
					// start an account thread to load the calendars from the server
					this.activity.startLoginThread(this.activity.serverUrl);
					this.activity.showDialog(1);
				}
				else
				{
					super.onPageStarted(view, url, favicon);
				}
			}
			else
			{
				super.onPageStarted(view, url, favicon);
			}
		}
		else
		{
			super.onPageStarted(view, url, favicon);
		}
	}


	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean handled = true;
		// Below Honeycomb false is returned so the WebView loads the URL itself; from Honeycomb on
		// the URL is always loaded here explicitly, and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (url.startsWith(this.activity.redirectUri))
			{
				String token = null;
				try
				{
					token = this.activity.oauth2Flow.getAuthorizationValue(url);
				}
				catch (OAuthErrorResponseException e)
				{
					String error = e.getError();
					if (error != null)
					{
						Toast.makeText(this.activity, this.activity.getString(R.string.oauth_error_format, error.replace("_", " ")),
							Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(this.activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
					}
					this.activity.finish();
					return true;
				}
				catch (OAuthException e)
				{
					Toast.makeText(this.activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
					this.activity.finish();
					return true;
				}
				if (token == null)
				{
					// start an account thread to load the calendars from the server
					this.activity.startLoginThread(this.activity.serverUrl);
					this.activity.showDialog(1);
				}
				else
				{
					// Here the non-null value from the flow is loaded as the next page, unlike the
					// pre-Honeycomb path, which lets the original URL load.
					view.loadUrl(token);
				}
			}
			else
			{
				view.loadUrl(url);
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}
}
