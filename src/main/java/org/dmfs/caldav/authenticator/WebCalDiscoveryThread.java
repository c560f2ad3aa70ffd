/*
 * Checks a single webcal or HTTP calendar feed on a worker thread for a
 * WebCalAuthenticatorActivity. It writes device and app details to a setup log, configures a
 * WebCalFeed from the activity's options, credentials and custom certificate, checks the server
 * and loads the calendar resource. On success it fills the activity's parallel name, description,
 * URL and color lists with one entry each; failures are sorted by exception type. The outcome is
 * reported by posting a runnable to the activity's handler, and those runnables reach the activity
 * through this thread's activity field.
 */
package org.dmfs.caldav.authenticator;

import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.CertificateMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.log.Log2;
import org.dmfs.webcal.WebCalFeed;

final class WebCalDiscoveryThread extends Thread
{
	/**
	 * Package-private so the posted runnables can read it, as WebCalCertificateErrorRunnable does.
	 */
	final WebCalAuthenticatorActivity activity;

	/**
	 * The feed address as entered; calendarUrls and calendarDescriptions get it unchanged, while
	 * only the feed itself gets the rewritten scheme.
	 */
	private final String url;


	WebCalDiscoveryThread(WebCalAuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		try
		{
			Log2.openLogFile(this.activity, "1-setup", false);
			Log2.setImmediateFlush();
			Log2.setFileLevel(2);
			Log2.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "calendar discovery log:");
		}
		catch (IOException e)
		{
			Log2.errorWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't open log file", e);
		}

		// Device and app details are written right after the log is opened, so they come first in
		// the file if it opened.
		WebCalAuthenticatorActivity.logDeviceInfo();
		WebCalAuthenticatorActivity.logAppInfo(this.activity);

		WebCalFeed feed = new WebCalFeed(this.activity, this.url.startsWith("webcal") ? this.url.replaceFirst("webcal", "http") : this.url, true);

		if (Boolean.parseBoolean(WebCalDiscoveryThread.this.activity.options.getString("fake_ios_user_agent")))
		{
			feed.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
		}
		else
		{
			feed.setUserAgent(WebCalDiscoveryThread.this.activity.getString(SyncConstants.user_agent), new AndroidUserAgent(WebCalDiscoveryThread.this.activity
				.getApplicationContext()));
		}

		// The custom certificate is added before configuration and, on API levels below 14, once
		// more after setAuthSchemeFactory.
		if (activity.customCertificate != null)
		{
			feed.addTrustedCertificate(activity.customCertificate);
		}

		try
		{
			try
			{
				AuthHandler authHandler = AuthMethod.get(WebCalDiscoveryThread.this.activity,
					WebCalDiscoveryThread.this.activity.authTokenType).createRequestFromSecret(WebCalDiscoveryThread.this.activity,
						WebCalDiscoveryThread.this.activity.secret).getAuthHandler(WebCalDiscoveryThread.this.activity);

				if (WebCalDiscoveryThread.this.activity.noHostnameVerification)
				{
					feed.setHostnameVerifier(new AllowAllHostnameVerifier());
				}

				feed.setKeyStore((new TrustStore(WebCalDiscoveryThread.this.activity)).keyStore);
				feed.setStrictSsl(Boolean.parseBoolean(WebCalDiscoveryThread.this.activity.options.getString("paranoid_tls")));

				feed.configure(authHandler);

				feed.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), Boolean.parseBoolean(WebCalDiscoveryThread.this.activity.options
					.getString("preemptive_auth")));

				// on pre-ICS devices the pinned certificate is added once more
				if (Build.VERSION.SDK_INT < 14)
				{
					if (WebCalDiscoveryThread.this.activity.customCertificate != null)
					{
						feed.addTrustedCertificate(WebCalDiscoveryThread.this.activity.customCertificate);
					}
				}

				// A failed server check ends discovery; the finally block still closes the log.
				if (!feed.checkServer())
				{
					WebCalDiscoveryThread.this.activity.handler.post(new DiscoveryFailedRunnable(this));
					return;
				}

				// The display name of this resource becomes the only calendar name below; a null
				// resource would throw there and end in GenericErrorRunnable.
				WebCalDiscoveryThread.this.activity.calendarResource = feed.loadCalendarResource();

				// All five lists are cleared; the four filled below get one entry each and
				// selectedKeys stays empty, so index 0 describes this feed in every list.
				WebCalDiscoveryThread.this.activity.calendarNames.clear();
				WebCalDiscoveryThread.this.activity.calendarDescriptions.clear();
				WebCalDiscoveryThread.this.activity.calendarUrls.clear();
				WebCalDiscoveryThread.this.activity.selectedKeys.clear();
				WebCalDiscoveryThread.this.activity.calendarColors.clear();

				// Math.random() is below 1, so the index stays inside the palette; with eight
				// colors it is 0 to 7.
				int colorIndex = (int) (Math.random() * WebCalAuthenticatorActivity.colorPalette.length);
				try
				{
					// The description is the path of the URL as entered, e.g. /cal.ics; text that
					// does not parse as a URI is used whole.
					WebCalDiscoveryThread.this.activity.calendarDescriptions.add(new URI(WebCalDiscoveryThread.this.url).getPath());
				}
				catch (URISyntaxException e1)
				{
					WebCalDiscoveryThread.this.activity.calendarDescriptions.add(WebCalDiscoveryThread.this.url);
				}

				WebCalDiscoveryThread.this.activity.calendarUrls.add(WebCalDiscoveryThread.this.url);
				String calendarName = WebCalDiscoveryThread.this.activity.calendarResource.getDisplayName();

				WebCalDiscoveryThread.this.activity.calendarNames.add(calendarName);

				WebCalDiscoveryThread.this.activity.calendarColors.add(WebCalAuthenticatorActivity.colorPalette[colorIndex]);

				WebCalDiscoveryThread.this.activity.handler.post(new DiscoverySucceededRunnable(this));
			}
			catch (ClientProtocolException e)
			{
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "ClientProtocolException", e);
				WebCalDiscoveryThread.this.activity.handler.post(new ProtocolErrorRunnable(this));
			}
			catch (UnauthorizedException e)
			{
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "Authorization error", e);
				WebCalDiscoveryThread.this.activity.handler.post(new AuthorizationErrorRunnable(this));
			}
			catch (CertificateMismatchException e)
			{
				// The certificate from the exception is stored before posting, so it is in place
				// when ServerResponseErrorRunnable runs.
				WebCalDiscoveryThread.this.activity.serverCertificate = e.getCertificate();
				WebCalDiscoveryThread.this.activity.handler.post(new ServerResponseErrorRunnable(this));
			}
			catch (SSLException e)
			{
				Log2.errorWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "ssl error", e);

				// An SSLException caused by a CertificateException caused by a
				// CertPathValidatorException is unwrapped: with a path, its first certificate is
				// stored and the certificate dialog follows; without one,
				// UntrustedCertificateRunnable runs; any other chain gets WebCalSslErrorRunnable.
				Throwable cause = e.getCause();
				if (cause instanceof CertificateException)
				{
					cause = cause.getCause();
					if (cause instanceof CertPathValidatorException)
					{
						CertPath certPath = ((CertPathValidatorException) cause).getCertPath();
						if (certPath != null)
						{
							List<? extends Certificate> certs = certPath.getCertificates();
							WebCalDiscoveryThread.this.activity.serverCertificate = (X509Certificate) certs.get(0);
							WebCalDiscoveryThread.this.activity.handler.post(new WebCalCertificateErrorRunnable(this));
						}
						else
						{
							WebCalDiscoveryThread.this.activity.handler.post(new UntrustedCertificateRunnable(this));
						}
					}
					else
					{
						WebCalDiscoveryThread.this.activity.handler.post(new WebCalSslErrorRunnable(this));
					}
				}
				else
				{
					WebCalDiscoveryThread.this.activity.handler.post(new WebCalSslErrorRunnable(this));
				}
			}
			catch (Exception e)
			{
				// Any other exception, including runtime ones, ends in GenericErrorRunnable.
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "error", e);
				WebCalDiscoveryThread.this.activity.handler.post(new GenericErrorRunnable(this));
			}
		}
		finally
		{
			// Runs after every path through the block, including the early return, so the log file
			// opened at the start is closed.
			try
			{
				Log2.closeLogFile();
			}
			catch (IOException e)
			{
				Log2.errorWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't close log file", e);
			}
		}
	}

}
