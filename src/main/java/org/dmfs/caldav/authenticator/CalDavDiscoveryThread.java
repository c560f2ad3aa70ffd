/*
 * Discovers a user's CalDAV calendars on a worker thread for an AuthenticatorActivity. It opens a
 * setup log, configures a CalDavClient from the activity's options, credentials and pinned
 * certificate, validates the server and loads the calendars. It then filters them and fills the
 * activity's parallel name, description, URL and color lists. Results go back through activity
 * fields, and each outcome it detects is reported by posting a runnable to the activity's handler;
 * those runnables reach the activity through this thread's activity field.
 */
package org.dmfs.caldav.authenticator;

import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.CertificateMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.log.Log2;

/**
 * Task that runs in an background thread to discover user's calendars.
 */
final class CalDavDiscoveryThread extends Thread
{
	/**
	 * Package-private so the posted result runnables can reach the activity through task.activity.
	 */
	final AuthenticatorActivity activity;
	/**
	 * The address entered for discovery; the client is built on it and its raw path is where
	 * getCalendars starts.
	 */
	private final String url;


	CalDavDiscoveryThread(AuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		// Cleared first so a mismatch from an earlier run does not carry over; only the
		// CertificateMismatchException branch sets it again.
		activity.hostMismatch = false;
		try
		{
			// A log file that fails to open is only reported, and discovery goes on; the finally
			// block at the end closes it whatever the outcome.
			Log2.openLogFile(activity, "1-setup", false);
			Log2.setImmediateFlush();
			Log2.setFileLevel(2);

			Log2.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "calendar discovery log:");
		}
		catch (IOException e)
		{
			Log2.errorWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't open log file", e);
		}

		// discover calendars and email addresses
		final boolean tasksEnabled = AuthenticatorActivity.isTasksAvailable(activity);
		// These two flags decide below which calendars are kept: task lists only if tasks are
		// available, event calendars only if auto sync is enabled.
		final boolean eventsEnabled = AuthenticatorActivity.isAutoSyncEnabled(activity);

		CalDavClient client = new CalDavClient(activity, url);

		client.setProxy(org.dmfs.carddav.authenticator.AuthenticatorActivity.getProxyHost(activity, activity.options));
		client.setSocketTimeout(300);

		// set user agent
		if (Boolean.parseBoolean(activity.options.getString("fake_ios_user_agent")))
		{
			// Boolean.parseBoolean treats a missing option or any value other than "true"
			// (ignoring case) as false, so by default the Android user agent below is used.
			client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
		}
		else
		{
			client.setUserAgent(activity.getString(SyncConstants.userAgent),
				new AndroidUserAgent(activity.getApplicationContext()));
		}

		// if we know the certificate used by the server...
		if (activity.pinnedCertificate != null)
		{
			// ...add it to the client
			client.addTrustedCertificate(activity.pinnedCertificate);
		}

		try
		{
			try
			{
				// An AuthException thrown anywhere in this block, including while building the
				// handler from the token type and secret, ends in AuthFailedRunnable.
				AuthHandler auth = AuthMethod.get(activity,
					activity.authTokenType).createRequestFromSecret(activity, activity.secret).getAuthHandler(activity);

				if (activity.noHostVerification)
				{
					// prevent hostname mismatch
					client.setHostnameVerifier(new AllowAllHostnameVerifier());
				}

				client.setKeyStore(new TrustStore(activity).keyStore);

				client.configure(auth);
				// use preemptive auth if the options ask for it
				client.setAuthSchemeFactory(auth.getAuthSchemeFactory(),
					Boolean.parseBoolean(activity.options.getString("preemptive_auth")));
				// set the pinned certificate again if we are pre Android 4
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && activity.pinnedCertificate != null)
				{
					client.addTrustedCertificate(activity.pinnedCertificate);
				}

				client.setStrictSsl(Boolean.parseBoolean(activity.options.getString("paranoid_tls")));

				// A server that fails validation ends discovery here; the return still passes
				// through the finally block, so the log is closed.
				if (!activity.validateServer(client))
				{
					// show error
					activity.handler.post(new ValidationFailedRunnable(this));
					return;
				}

				// get calendars
				activity.calendarResources = client.getCalendars(URI.create(url).getRawPath());
				// Only the first principal is kept, stored in activity.lastError; further
				// principals are ignored and an empty list leaves the field unchanged.
				List<String> owners;
				if ((owners = client.getPrincipals()) != null && owners.size() > 0)
				{
					// save account owner for calendars
					activity.lastError = owners.get(0);
				}

				// A null result is only logged here; it then reaches the else branch below, which
				// posts CalDavNoCalendarsRunnable.
				if (activity.calendarResources == null)
				{
					Log2.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "no calendars found!");
				}

				Set<String> emails;
				// The account name is taken from a home set entry only when the username holds no
				// "@"; each entry that fully matches mailtoPattern overwrites it with its
				// URL-decoded first group.
				if ((emails = client.getCalendarHomeSets()) != null && !activity.username.contains("@"))
				{
					for (String email : emails)
					{
						Matcher m = AuthenticatorActivity.mailtoPattern.matcher(email);
						if (m.matches())
						{
							// take the last found entry
							activity.accountName = URLDecoder.decode(m.group(1));
							Log2.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "using accountname " + activity.accountName);
						}
					}
				}

				// Calendars that fail the component filter are collected here and removed after
				// the loop, so the list is not changed while it is being iterated.
				List<AbstractCalendarResource> toRemove = new ArrayList<AbstractCalendarResource>(16);

				if (activity.calendarResources != null && activity.calendarResources.size() > 0)
				{
					// Each kept calendar appends exactly one entry to descriptions, URLs, names
					// and colors, so index i refers to the same calendar in all four lists; the
					// selection is reset as well.
					activity.calendarNames.clear();
					activity.calendarDescriptions.clear();
					activity.calendarUrls.clear();
					activity.selectedCalendars.clear();
					activity.calendarColors.clear();

					// Random start into colorTable for calendars without their own color; it
					// advances modulo the table length, so with four colors and a start of 3,
					// three uncolored calendars get indexes 3, 0 and 1.
					int nextColor = (int) (Math.random() * (double) AuthenticatorActivity.colorTable.length);
					for (AbstractCalendarResource calendarResource : activity.calendarResources)
					{
						Log2.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "found calendar at " + calendarResource.getDisplayName()
							+ " name: " + calendarResource.getUri().toString());
						// Kept if it supports tasks while tasks are available, events while events
						// are enabled, or holds only time zones; anything else goes to toRemove.
						if ((calendarResource.supportsComponent(CalendarComponent.VTODO) && tasksEnabled)
							|| (calendarResource.supportsComponent(CalendarComponent.VEVENT) && eventsEnabled)
							|| calendarResource.isOnlyComponent(CalendarComponent.VTIMEZONE))
						{
							activity.calendarDescriptions.add(calendarResource.getUri().getPath());
							activity.calendarUrls.add(calendarResource.getUri().toString());

							activity.calendarNames.add(calendarResource.getDisplayName());
							Integer color = calendarResource.getColor();
							if (color != null)
							{
								activity.calendarColors.add(color);
							}
							else
							{
								activity.calendarColors.add(AuthenticatorActivity.colorTable[nextColor]);
								// The assigned color is written back to the resource, so the
								// resource and calendarColors hold the same value.
								calendarResource.setColor(AuthenticatorActivity.colorTable[nextColor]);
								nextColor = (nextColor + 1) % AuthenticatorActivity.colorTable.length;
							}
						}
						else
						{
							toRemove.add(calendarResource);
						}
					}
					activity.calendarResources.removeAll(toRemove);

					if (activity.calendarDescriptions.size() > 0)
					{
						// select calendars
						activity.handler.post(new ShowCalendarsRunnable(this));
					}
					else
					{
						// got calendars but none of them could be synced
						activity.handler.post(new NoCalendarSelectedRunnable(this));
					}
				}
				else
				{
					// Reached when getCalendars returned null or an empty list.
					activity.handler.post(new CalDavNoCalendarsRunnable(this));
				}

			}
			catch (ClientProtocolException e)
			{
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "protocol exception", e);
				activity.handler.post(new CalDavProtocolErrorRunnable(this));
			}
			catch (AuthException e)
			{
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "authentication failed", e);
				activity.handler.post(new AuthFailedRunnable(this));
			}
			catch (UnauthorizedException e)
			{
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "authentication failed", e);
				activity.handler.post(new DavAuthFailedRunnable(this));
			}
			catch (CertificateMismatchException e)
			{
				// get the server's certificate
				activity.serverCertificate = e.getCertificate();
				// The flag and the server certificate from the exception are set before posting,
				// so they are in place when ServerResponseRunnable runs.
				activity.hostMismatch = true;
				activity.handler.post(new ServerResponseRunnable(this));
			}
			catch (SSLException e)
			{
				Log2.errorWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "ssl error", e);

				// check if root or server certificate is missing
				Throwable cause = e.getCause();
				// The failure is unwrapped two levels: an SSLException caused by a
				// CertificateException caused by a CertPathValidatorException. With a certificate
				// path its first certificate is stored; without one the missing-certificate
				// message is posted; any other chain falls through to CalDavSslErrorRunnable.
				if (cause instanceof CertificateException)
				{
					cause = cause.getCause();
					if (cause instanceof CertPathValidatorException)
					{
						CertPath certPath = ((CertPathValidatorException) cause).getCertPath();

						if (certPath != null)
						{
							// get the topmost certificate, it's the one the server has provided
							activity.serverCertificate = (X509Certificate) certPath.getCertificates().get(0);

							activity.handler.post(new CertPathErrorRunnable(this));
							// Returning keeps the generic SSL error below from being posted as
							// well.
							return;
						}
						else
						{
							activity.handler.post(new CertificateMissingRunnable(this));
							return;
						}
					}
				}

				activity.handler.post(new CalDavSslErrorRunnable(this));
			}
			catch (Exception e)
			{
				// Catches any remaining exception, so such a failure inside the block posts a
				// lookup error instead of ending the thread without a message.
				Log2.infoWithThrowable("org.dmfs.caldav.autheticator.AuthenticatorActivity", "can't find calendars", e);
				activity.handler.post(new CalendarLookupErrorRunnable(this));
			}
		}
		finally
		{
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
