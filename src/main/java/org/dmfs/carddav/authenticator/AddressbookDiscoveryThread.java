/*
 * Runs CardDAV discovery for the activity's URL on a background thread and reports the outcome by
 * posting exactly one runnable to the activity's handler, so the UI reaction happens on the
 * handler's thread. A run opens a fresh setup log, then builds a CardDavClient with proxy, extra
 * header, authentication, trust store and host-name settings read from the activity before it
 * probes the server. On success it may write the account name and read-only flag back to the
 * activity first. A failed handshake may leave the server certificate on the activity for the
 * certificate dialog, and the log is closed on every path.
 */
package org.dmfs.carddav.authenticator;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavRequestException;
import org.dmfs.log.Log2;

final class AddressbookDiscoveryThread extends Thread
{
	final AuthenticatorActivity activity;
	private final String url;


	AddressbookDiscoveryThread(AuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		// Reset at the start of each run so a value from an earlier attempt does not carry over.
		this.activity.hostMismatch = false;
		try
		{
			// open the log file fresh on each run
			Log2.openLogFile(this.activity, "1-setup", true); //$NON-NLS-1$
			// activate immediate flush
			Log2.setImmediateFlush();
			Log2.setFileLevel(2);
			Log2.info(AuthenticatorActivity.class.getName(), "addressbook discovery log:"); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			// A log file that fails to open does not stop discovery; only the file log is lost.
			Log2.errorWithThrowable(AuthenticatorActivity.class.getName(),
					"couldn't open log file", e); //$NON-NLS-1$
		}

		CardDavClient client;

		client = new CardDavClient(this.url);

		// apply proxy settings if necessary
		client.setProxy(AuthenticatorActivity.getProxyHost(this.activity, this.activity.options));

		// set extra-header
		String header = this.activity
				.getString(ResourceIds.extraHeader);
		// The extra header is only set when the resource string is non-empty, together with an
		// AndroidUserAgent built from the activity.
		if (!TextUtils.isEmpty(header))
		{
			client.setExtraHeader(header, new AndroidUserAgent(this.activity));
		}

		try
		{
			// The auth handler comes from the activity's token URI and secret; if building it
			// throws, the catch blocks below pick the runnable to post.
			AuthHandler authHandler =
					AuthMethod.get(this.activity,
							this.activity.authTokenUri).createRequestFromSecret(this.activity,
									this.activity.secret).getAuthHandler(this.activity);

			// Set by CertificateAcceptListener when an accepted certificate does not match the
			// host, so this run skips host-name checks.
			if (this.activity.noHostnameVerification)
			{
				client.setHostnameVerifier(new AllowAllHostnameVerifier());
			}
			// The trust store holds certificates accepted earlier, so a certificate saved after
			// the dialog is honoured on the next run.
			TrustStore trustStore = new TrustStore(this.activity);
			client.setKeyStore(trustStore.keyStore);
			// set authentication handler
			client.configure(authHandler);
			// enable/disable pre-emptive authentication
			client.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(),
					Boolean.parseBoolean(this.activity.options
							.getString("preemptive_auth")));

			// below API level 14 the accepted certificate is passed explicitly
			if (Build.VERSION.SDK_INT < 14 && this.activity.customCertificate != null)
			{
				client.addTrustedCertificate(this.activity.customCertificate);
			}

			// Discovery counts as successful only if the server is CardDAV and has the activity's
			// required feature; failing either check posts the same unsupported-server runnable.
			if (client.isCardDavServer())
			{
				if (this.activity.hasRequiredFeature(client))
				{
					// discovery successful!
					if (this.activity.newAccount)
					{
						// A name already set is kept; otherwise the server's display name is used,
						// trimmed, or the default name resource when the server returns none.
						if (this.activity.accountName == null)
						{
							// determine the account name
							this.activity.accountName = client.getDisplayName();
							if (this.activity.accountName != null)
							{
								this.activity.accountName = this.activity.accountName
										.trim();
							}
							else
							{
								this.activity.accountName = this.activity
										.getString(ResourceIds.defaultAccountName);
							}
						}

						// check if this is a read-only account

						// we try to detect if we only have read-only access by examining the server's response
						// first, access control must be supported
						this.activity.readOnly = client
								.supportsAccessControl()
						// and the user must have read access
								&& client.isPrincipal("read") //$NON-NLS-1$
						// but no write-content access
								&& !client.isPrincipal("write-content") // //$NON-NLS-1$
						// nor write access
								&& !client.isPrincipal("write") // //$NON-NLS-1$
						// and no write access to the ACL
								&& !client.isPrincipal("write-acl") // $NON-NLS-1$
						// and not even full access
								&& !client.isPrincipal("all"); //$NON-NLS-1$
					}

					this.activity.handler.post(new DiscoverySuccessRunnable(this));
				}
				else
				{
					this.activity.handler.post(new DiscoveryFailureRunnable(this));
				}
			}
			else
			{
				this.activity.handler.post(new DiscoveryFailureRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Log2.info(AuthenticatorActivity.class.getName(), e.toString());
			this.activity.handler.post(new DiscoveryClientErrorRunnable(this));
		}
		catch (DavRequestException e)
		{
			// Any DavRequestException is reported to the activity as unauthorized.
			this.activity.handler.post(new DiscoveryDavErrorRunnable(this));
		}
		catch (SSLHandshakeException e)
		{
			Log2.verboseWithThrowable(AuthenticatorActivity.class.getName(), "ssl error", e); //$NON-NLS-1$

			// The exception is unwrapped two levels. Only a CertificateException caused by a
			// CertPathValidatorException is treated as an untrusted certificate; every other
			// handshake error gets the SSL error runnable.
			Throwable cause = e.getCause();
			if (cause instanceof CertificateException)
			{
				Throwable innerCause = cause.getCause();
				if (innerCause instanceof CertPathValidatorException)
				{
					CertPathValidatorException pathValidatorException = (CertPathValidatorException) innerCause;
					CertPath certPath = pathValidatorException.getCertPath();
					if (certPath != null)
					{
						// The first certificate of the rejected path is kept on the activity,
						// where the certificate dialog and CertificateAcceptListener read it; the
						// return skips the generic SSL error post below.
						this.activity.serverCertificate = (X509Certificate) certPath.getCertificates().get(0);
						this.activity.handler.post(new DiscoveryCertificateRunnable(this));
						return;
					}
					// With no path there is no certificate to offer, so a plain connection failure
					// is shown.
					this.activity.handler.post(new DiscoveryNoCertificateRunnable(this));
					return;
				}
			}
			this.activity.handler.post(new DiscoverySslErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Log2.info(AuthenticatorActivity.class.getName(), e.toString());
			// SSLHandshakeException extends SSLException, so its catch must stay above this one;
			// any remaining SSL errors end here.
			this.activity.handler.post(new DiscoverySslRunnable(this));
		}
		catch (Exception e)
		{
			Log2.info(AuthenticatorActivity.class.getName(), e.toString());
			e.printStackTrace();
			// Catch-all for anything not matched above, including runtime exceptions from the
			// client.
			this.activity.handler.post(new DiscoveryExceptionRunnable(this));
		}
		finally
		{
			// Runs on every path, including the early returns in the certificate branch, so the
			// log opened at the start is closed.
			try
			{
				Log2.closeLogFile();
			}
			catch (IOException e)
			{
				Log2.errorWithThrowable(AuthenticatorActivity.class.getName(), "couldn't close log file", e); //$NON-NLS-1$
			}
		}
	}
}
