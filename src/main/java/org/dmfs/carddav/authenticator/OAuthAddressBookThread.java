/*
 * Fetches the CardDAV address books at a URL on a background thread. It authenticates with the
 * OAuth2 refresh token the activity already holds, and it reports back by posting a Runnable to
 * the activity's handler. Proxy, a trusted server certificate if one is set, the user agent and
 * OAuth2 authentication are set on the client before any request. The results go into
 * activity.secret and activity.addressBooks, which the posted Runnables read on the handler's
 * thread. Each run posts one Runnable: address books found, none found or feature missing, or one
 * of four error kinds.
 */
package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import java.net.URI;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.log.Log2;

final class OAuthAddressBookThread extends Thread
{

	final OAuthAuthenticatorActivity activity;
	private final String url;


	OAuthAddressBookThread(OAuthAuthenticatorActivity activity, String url)
	{
		super();
		this.activity = activity;
		this.url = url;
	}


	@Override
	public void run()
	{
		try
		{
			CardDavClient davClient = new CardDavClient(url);

			// The OAuth2 flow and the DAV client get the same proxy, so token requests and DAV
			// requests take the same route.
			activity.oauthFlow.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));
			davClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));
			/*
			 * If a certificate was detected, check if it still valid against the same server.
			 */
			if (activity.serverCertificate != null)
			{
				// serverCertificate is set by OAuthRetryListener from the last attempt, so that
				// certificate is accepted on this connection.
				davClient.addTrustedCertificate(activity.serverCertificate);
			}
			/*
			 * Set UserAgent here.
			 */
			String userAgent = activity.getString(ResourceIds.userAgent);

			// A null or empty userAgent resource skips setUserAgent.
			if (!TextUtils.isEmpty(userAgent))
			{
				davClient.setUserAgent(userAgent, new AndroidUserAgent(activity));
			}
			// The secret is stored on the activity so later steps use the same refresh token.
			activity.secret = new OAuth2Secret(activity, activity.oauthFlow.getRefreshToken(), activity.authUri.getSchemeSpecificPart(), null);
			AuthRequest handlerFactory =
				AuthMethod.get(activity, activity.authUri).createRequestFromSecret(activity, activity.secret);
			AuthHandler handler = handlerFactory.getAuthHandler(activity);

			// The handler built from the secret supplies both the client configuration and the
			// auth scheme, so each request below carries OAuth2 credentials.
			davClient.configure(handler);
			davClient.setAuthSchemeFactory(handler.getAuthSchemeFactory(), true);

			if (!activity.hasRequiredFeature(davClient))
			{
				activity.handler.post(new OAuthAddressBookFailRunnable(this));
			}
			else
			{
				activity.addressBooks = OAuthAuthenticatorActivity.toBundle(davClient.getAddressbooks(URI.create(url).getRawPath()));

				if (activity.addressBooks != null)
				{
					for (String ab : activity.addressBooks.keySet())
					{
						Log2.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "found ab at " + ab + " name: "
							+ activity.addressBooks.get(ab));
					}
				}
				else
				{
					Log2.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "no addressbooks found!");
				}

				// A null bundle and an empty bundle both lead to OAuthNoAddressBookRunnable.
				if (activity.addressBooks != null && activity.addressBooks.size() > 0)
				{
					activity.handler.post(new OAuthShowAddressBooksRunnable(this));
				}
				else
				{
					activity.handler.post(new OAuthNoAddressBookRunnable(this));
				}
			}
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException and SSLException are both IOExceptions, so they are caught
			// before Exception. Three of the four error Runnables end in showIoError.
			Log2.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthAddressBookClientErrorRunnable(this));
		}
		catch (DavException e)
		{
			// A DavException maps to the unauthorized message, not the I/O one.
			activity.handler.post(new OAuthAddressBookDavErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Log2.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new OAuthAddressBookSslErrorRunnable(this));
		}
		catch (Exception e)
		{
			Log2.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new OAuthAddressBookGenericErrorRunnable(this));
		}
	}

}
