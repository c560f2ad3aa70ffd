package org.dmfs.carddav.authenticator;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;

/**
 * Catches the OAuth redirect, whose URL starts with check.redirectUri, and hands it to the OAuth flow.
 */
final class OAuth2WebViewClient extends WebViewClient
{
	final OAuth2PasswordCheck check;

	OAuth2WebViewClient(OAuth2PasswordCheck check)
	{
		super();
		this.check = check;
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Before Honeycomb the redirect is caught here, because this branch of
		// shouldOverrideUrlLoading returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			if (url.startsWith(check.redirectUri))
			{
				// Stops the WebView from requesting the redirect URL itself.
				view.stopLoading();

				String hook = null;
				/*
				 * Either fetch a new token or check the returned error.
				 */
				try
				{
					hook = check.oAuth2Flow.getAuthorizationValue(url);
				}
				catch (OAuthErrorResponseException e)
				{
					if (e.getError() != null)
					{
						// Underscores in the error code become spaces, e.g. "access_denied" shows
						// as "access denied".
						Toast.makeText(check, check.getString(ResourceIds.oauthErrorFormat, e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(check, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();
					}
					check.finish();
					return;
				}
				catch (OAuthException e1)
				{
					/*
					 * No token here, finish immediately.
					 */
					Toast.makeText(check, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();
					check.finish();
					return;
				}
				/*
				 * If a token has been received, perform test. Otherwise just continue to request further data.
				 */
				if (hook == null)
				{
					// Dialog 928 stays open until OAuth2CheckTask removes it in onPostExecute.
					new OAuth2CheckTask(check).execute(check.oAuth2Flow);
					check.showDialog(928);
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
			/*
			 * On Honeycomb and later the redirect is handled in shouldOverrideUrlLoading.
			 */
			super.onPageStarted(view, url, favicon);
		}
	}


	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{

		// Returning true for every URL means this client loads all pages itself through
		// view.loadUrl.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{

			if (url.startsWith(check.redirectUri))
			{
				String hook = null;
				/*
				 * Either fetch a new token or check the returned error.
				 */
				try
				{
					hook = check.oAuth2Flow.getAuthorizationValue(url);
				}
				catch (OAuthErrorResponseException e)
				{
					if (e.getError() != null)
					{
						Toast.makeText(check, check.getString(ResourceIds.oauthErrorFormat, e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(check, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();
					}
					check.finish();
					// Stops handling here so the failed redirect is neither checked nor loaded.
					return true;
				}
				catch (OAuthException e1)
				{
					/*
					 * No token here, finish immediately.
					 */
					Toast.makeText(check, ResourceIds.oauthError, Toast.LENGTH_SHORT).show();

					check.finish();
					return true;
				}
				/*
				 * If a token has been received, perform test. Otherwise just continue to request further data.
				 */
				if (hook == null)
				{
					check.showDialog(928);
					new OAuth2CheckTask(check).execute(check.oAuth2Flow);
				}
				else
				{
					/*
					 * use this other URL
					 */
					view.loadUrl(hook);
				}
			}
			else
			{
				/*
				 * regular url, dispatch to web view
				 */
				view.loadUrl(url);
			}
			return true;
		}
		else
		{
			/*
			 * Didn't handle the URL here.
			 */
			return false;
		}
	}
}
