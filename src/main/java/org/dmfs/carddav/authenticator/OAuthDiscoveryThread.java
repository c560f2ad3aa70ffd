/*
 * Checks on a background thread that a URL is a CardDAV server with the feature the activity
 * needs, signed in with the OAuth2 secret the activity holds. For a new account it also works out
 * the account name and whether access is read-only. These go into activity.accountName and
 * activity.readOnly before a Runnable is posted to the activity's handler, so the code on that
 * thread sees them. Success posts OAuthSuccessRunnable; a non-CardDAV server or a missing feature
 * posts OAuthNoAliasRunnable; failures post an error Runnable chosen by the exception type.
 */
package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.scheme.OAuth2AuthSchemeFactory;

final class OAuthDiscoveryThread extends Thread
{
	final OAuthAuthenticatorActivity activity;
	private final String url;

	OAuthDiscoveryThread(OAuthAuthenticatorActivity activity, String url)
	{
		super();
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void run()
	{
		CardDavClient davClient = new CardDavClient(url);
		// Proxy, trusted certificate and user agent are set before the try block.
		davClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));

		/*
		 * If a certificate was detected, check if it still valid against the
		 * same server.
		 */
		if (activity.serverCertificate != null)
		{
			davClient.addTrustedCertificate(activity.serverCertificate);
		}
		/*
		 * Set UserAgent here.
		 */
		String userAgent = activity.getString(ResourceIds.userAgent);

		if (!TextUtils.isEmpty(userAgent))
		{
			davClient.setUserAgent(userAgent, new AndroidUserAgent(activity));
		}
		try
		{
			// Every request from here on uses OAuth2 authentication, with the token of the secret the sign-in gave.
			org.dmfs.android.authenticator.auth.AuthHandler handler = org.dmfs.android.authenticator.AuthMethod.get(activity, activity.authUri)
				.createRequestFromSecret(activity, activity.secret).getAuthHandler(activity);
			davClient.configure(handler);
			davClient.setAuthSchemeFactory(handler.getAuthSchemeFactory(), true);

			// isCardDavServer is evaluated first, so hasRequiredFeature is asked only of a CardDAV
			// server.
			if (davClient.isCardDavServer() && activity.hasRequiredFeature(davClient))
			{
				// Only new accounts get a name and a read-only flag here. readOnly is true only
				// when the server supports access control, grants read and grants none of
				// write-content, write, write-acl or all. For example, read alone gives true, read
				// plus write gives false, and no access control gives false.
				if (activity.isNewAccount)
				{
					/* try to fetch principal data */

					if (activity.accountName == null)
					{
						// Only a null name is filled in; OAuthRetryListener clears it before a new
						// login so that it is fetched again.
						activity.accountName = davClient.fetchDisplayName();
						if (activity.accountName != null)
						{
							// Surrounding whitespace is trimmed; a server with no display name
							// gets the defaultAccountName string.
							activity.accountName = activity.accountName.trim();
						}
						else
						{
							activity.accountName = activity.getString(ResourceIds.defaultAccountName);
						}
					}
					/*
					 * Detect read-only simply by checking if write-properties
					 * are in list.
					 */
					activity.readOnly = !(!davClient.supportsAccessControl()
						|| (!davClient.isPrincipal("read") || davClient.isPrincipal("write-content")
							|| davClient.isPrincipal("write") || davClient.isPrincipal("write-acl") || davClient.isPrincipal("all")));
				}
				/*
				 * Success
				 */
				activity.handler.post(new OAuthSuccessRunnable(this));

				// Returning here keeps OAuthNoAliasRunnable below from also being posted.
				return;
			}
			/*
			 * Not a CardDAV server or the required feature is missing.
			 */
			activity.handler.post(new OAuthNoAliasRunnable(this));
		}
		catch (ClientProtocolException e)
		{
			Log2.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthClientErrorRunnable(this));
		}
		catch (DavException e)
		{
			// Here a DavException calls onUnauthorized, while the address-book thread shows an
			// error message instead.
			activity.handler.post(new OAuthDavErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Log2.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthSslErrorRunnable(this));
		}
		catch (Exception e)
		{
			Log2.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new OAuthGenericErrorRunnable(this));
		}
	}
}
