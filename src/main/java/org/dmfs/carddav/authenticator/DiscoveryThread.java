/*
 * Runs CardDAV address book discovery off the calling thread and reports the outcome by posting
 * one Runnable to the activity's handler. It opens a verbose setup log and builds a CardDavClient
 * from the activity's proxy, preset credentials, user agent, auth secret, trust store and
 * certificate settings. It then lists address books under the URL's path and stores them in the
 * activity's addressBooks field. Success, the unsupported cases and each caught exception type map
 * to a distinct Runnable, and the log file is closed when the main try ends.
 */
package org.dmfs.carddav.authenticator;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.verifier.Verifier;
import org.dmfs.android.verifier.VerifierFactory;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.CertificateMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.log.Log2;


/**
 * The address book discovery thread.
 */
final class DiscoveryThread extends Thread
{

	private static final String LOGTAG = "org.dmfs.carddav.authenticator.AuthenticatorActivity";

	/**
	 * The posted Runnables reach the activity through this field; discovery results and
	 * certificate state are written into the activity's fields from this worker thread.
	 */
	final AuthenticatorActivity activity;
	private final String url;


	DiscoveryThread(AuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		try
		{
			// A log file that cannot be opened is only reported, and discovery goes on without a
			// file log.
			Log2.openLogFile(activity, "1-setup", false);
			Log2.setImmediateFlush();
			Log2.setMinLevel(Log.VERBOSE);
			Log2.setFileLevel(Log.VERBOSE);
			Log2.info(LOGTAG, "addressbook discovery log:");
		}
		catch (IOException e)
		{
			Log2.errorWithThrowable(LOGTAG, "couldn't open log file", e);
		}

		// The client is set up here, outside the main try, so exceptions from these calls are not
		// mapped to any error Runnable.
		final CardDavClient cardDavClient = new CardDavClient(url);
		cardDavClient.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.options));
		String login = activity.getString(ResourceIds.presetLogin);
		String password = activity.getString(ResourceIds.presetPassword);

		Verifier verifier = VerifierFactory.create(activity);

		// Preset credentials apply only when both resources are non-empty; an empty password alone
		// turns them off.
		if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
		{
			cardDavClient.setExtraProperty(login, password);
		}

		final String userAgentString = activity.getString(ResourceIds.userAgent);
		if (!TextUtils.isEmpty(userAgentString))
		{
			cardDavClient.setUserAgent(userAgentString, new AndroidUserAgent(activity));
		}

		try
		{
			// The auth request is built from the activity's token URI and stored secret; its
			// handler then configures the client and supplies the auth scheme factory.
			AuthRequest factory = AuthMethod.get(activity, activity.authTokenUri).createRequestFromSecret(activity,
				activity.secret);
			AuthHandler handler = factory.getAuthHandler(activity);

			if (activity.noHostnameVerification)
			{
				cardDavClient.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			cardDavClient.setKeyStore(new TrustStore(activity).keyStore);

			cardDavClient.configure(handler);
			// Preemptive auth is on only when the option is the string "true", ignoring case; a
			// missing option parses as false.
			cardDavClient.setAuthSchemeFactory(handler.getAuthSchemeFactory(),
				Boolean.parseBoolean(activity.options.getString("preemptive_auth")));

			// Below API 14 the activity's custom certificate is added directly to the client's
			// trusted set.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && activity.customCertificate != null)
			{
				cardDavClient.addTrustedCertificate(activity.customCertificate);
			}

			// The feature check comes first, so an unsupported server ends discovery before any
			// address book query.
			if (!activity.hasRequiredFeature(cardDavClient))
			{
				activity.handler.post(new AuthFailedRunnable(this));
				return;
			}

			activity.addressBooks = AuthenticatorActivity.toBundle(cardDavClient.getAddressbooks(URI.create(url).getRawPath()));

			if (activity.addressBooks != null)
			{
				for (String ab : activity.addressBooks.keySet())
				{
					Log2.verbose(LOGTAG, "found ab at " + ab + " name: " + activity.addressBooks.get(ab));
				}
			}
			else
			{
				Log2.verbose(LOGTAG, "no addressbooks found!");
			}

			// preset credentials are configured
			if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
			{
				cardDavClient.getDisplayName();
				URI.create(url);

				// Verification runs only for preset credentials and only after the address book
				// query succeeded.
				if (!verifier.verify())
				{
					activity.handler.post(new AccountCreationFailedRunnable(this));
					return;
				}
			}

			// A null result and an empty one both lead to the no-address-books message.
			if (activity.addressBooks != null && activity.addressBooks.size() > 0)
			{
				activity.handler.post(new ShowAddressbooksRunnable(this));
			}
			else
			{
				activity.handler.post(new NoAddressbooksRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Log2.info(LOGTAG, e.toString());
			activity.handler.post(new UpdateStatusRunnable(this));
		}
		catch (UnauthorizedException e1)
		{
			activity.handler.post(new ShowProgressRunnable(this));
		}
		catch (CertificateMismatchException e)
		{
			// The certificate and mismatch flag are stored before posting, so the Runnable runs
			// after they are set.
			activity.serverCertificate = e.getCertificate();
			activity.hostMismatch = true;
			activity.handler.post(new DismissProgressRunnable(this));
		}
		catch (SSLException e)
		{
			Log2.errorWithThrowable(LOGTAG, "ssl error", e);
			// A validation failure is recognised only when nested as SSLException, then
			// CertificateException, then CertPathValidatorException; any other SSL error falls
			// through to the generic SSL failure.
			Throwable cause = e.getCause();
			if (cause instanceof CertificateException)
			{
				Throwable cause2 = cause.getCause();
				if (cause2 instanceof CertPathValidatorException)
				{
					CertPath certPath = ((CertPathValidatorException) cause2).getCertPath();
					if (certPath != null)
					{
						// The first certificate in the path is taken as the server's certificate.
						activity.serverCertificate = (X509Certificate) certPath.getCertificates().get(0);
						activity.handler.post(new ResetProgressRunnable(this));
					}
					else
					{
						activity.handler.post(new ClearStatusRunnable(this));
					}
					// Returning here skips the generic SSL failure post below.
					return;
				}
			}
			activity.handler.post(new SslFailureRunnable(this));
		}
		catch (Exception e)
		{
			Log2.info(LOGTAG, e.toString());
			e.printStackTrace();
			activity.handler.post(new GeneralErrorRunnable(this));
		}
		finally
		{
			try
			{
				Log2.closeLogFile();
			}
			catch (IOException e)
			{
				Log2.errorWithThrowable(LOGTAG, "couldn't close log file", e);
			}
		}
	}
}
