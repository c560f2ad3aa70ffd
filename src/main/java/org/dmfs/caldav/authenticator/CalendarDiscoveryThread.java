/*
 * Runs CalDAV calendar discovery for an OAuth account setup on its own thread. It configures a
 * client for the given URL, builds the OAuth token and secret from the activity's flow, fetches
 * calendars, principals and home sets, and fills the activity's parallel calendar lists. It
 * touches no views itself: the outcomes of the main try block are handed back by posting one of
 * the small Runnable classes to the activity's handler, which then call into the activity. Results
 * travel through fields of the activity that this thread writes and those runnables read. A setup
 * log is opened first and closed in the finally block.
 */
package org.dmfs.caldav.authenticator;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.lib.R;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;

final class CalendarDiscoveryThread
		extends Thread
{

	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * Key in the activity's options; only when its value parses as "true" does the client send a
	 * fixed iOS user agent instead of the app's own.
	 */
	private static final String ARG_FAKE_UA = "fake_ios_user_agent";

	private final String url;

	/**
	 * Read by the posted runnables to reach the activity that receives the results.
	 */
	final OAuthAuthenticatorActivity activity;


	CalendarDiscoveryThread(OAuthAuthenticatorActivity activity, String url)
	{
		super();
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{

		try
		{
			// Logging is set up first so the whole discovery goes to the setup log; if the file
			// cannot be opened, the error is logged and discovery carries on.
			Log2.openLogFile(this.activity, "1-setup", false);
			Log2.setImmediateFlush();
			Log2.setFileLevel(2);
			Log2.info(TAG, "calendar discovery log:");
		}
		catch (IOException e)
		{
			Log2.errorWithThrowable(TAG, "couldn't open log file", e);
		}
		// Read once before discovery; these flags decide below which calendar components are kept.
		boolean tasksEnabled = OAuthAuthenticatorActivity.isTasksAppInstalled(this.activity);
		boolean eventsEnabled = OAuthAuthenticatorActivity.isCalendarSyncEnabled(this.activity);
		CalDavClient client = new CalDavClient(this.url);
		client.setProxy(org.dmfs.carddav.authenticator.AuthenticatorActivity.getProxyHost(this.activity, this.activity.options));
		if (Boolean.parseBoolean(this.activity.options.getString(ARG_FAKE_UA)))
		{
			client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
		}
		else
		{
			client.setUserAgent(this.activity.getString(R.string.user_agent), new AndroidUserAgent(this.activity.getApplicationContext()));
		}
		// A certificate the user pinned earlier is added as trusted so the connection below
		// accepts it.
		if (this.activity.pinnedCertificate != null)
		{
			client.addTrustedCertificate(this.activity.pinnedCertificate);
		}

		try
		{
			// The expiry value is multiplied by 1000 and added to the current time, so an expiry
			// of 3600 gives a token valid until 3,600,000 ms from now.
			this.activity.authToken = new OAuth2AuthToken(this.activity, this.activity.oauth2Flow.getAccessToken(), this.activity.oauth2Flow.getExpiresIn() * 1000
				+ System.currentTimeMillis(), null);
			this.activity.authSecret = new OAuth2Secret(this.activity, this.activity.oauth2Flow.getRefreshToken(), this.activity.intentData.getSchemeSpecificPart(), null);
			// The auth method is chosen from the activity's intent data, and its handler both
			// configures the client and supplies the auth scheme factory, so these calls must
			// precede any request.
			AuthRequest authenticator = AuthMethod.get(this.activity, this.activity.intentData).createRequestFromSecret(this.activity,
				this.activity.authSecret);
			AuthHandler authHandler = authenticator.getAuthHandler(this.activity);
			client.configure(authHandler);
			client.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), true);
			// When the client fails the activity's filter, the activity state is restored and
			// discovery stops; the finally block still closes the log.
			if (!this.activity.matchesFilter(client))
			{
				this.activity.handler.post(new RestoreStateRunnable(this));
				return;
			}
			// The raw path keeps percent-encoding intact for the server request.
			URI url = URI.create(this.url);
			this.activity.calendarResources = client.getCalendars(url.getRawPath());
			List<String> principals = client.getPrincipals();
			// Only the first principal is used as the selected account.
			if (principals != null && principals.size() > 0)
			{
				this.activity.selectedAccount = principals.get(0);
			}
			if (this.activity.calendarResources == null)
			{
				Log2.verbose(TAG, "no calendars found!");
			}
			Set<String> homeSets = client.getCalendarHomeSets();
			if (homeSets != null)
			{
				// Each home set matching the mailto pattern sets the account name, so with several
				// matches the last one wins.
				for (String homeSet : homeSets)
				{
					Matcher matcher = OAuthAuthenticatorActivity.MAILTO_PATTERN.matcher(homeSet);
					if (matcher.matches())
					{
						this.activity.accountName = URLDecoder.decode(matcher.group(1));
						Log2.info(TAG, "using accountname " + this.activity.accountName);
					}
				}
			}
			if (this.activity.calendarResources != null && this.activity.calendarResources.size() > 0)
			{

				// All five lists are cleared together because they are filled in step, one entry
				// per kept calendar, and are read by index.
				this.activity.calendarNames.clear();
				this.activity.calendarSummaries.clear();
				this.activity.urls.clear();
				this.activity.selectedKeys.clear();
				this.activity.calendarColors.clear();

				// A random start index spreads default colors across setups.
				int colorInx = (int) (Math.random() * OAuthAuthenticatorActivity.CALENDAR_COLORS.length);
				for (AbstractCalendarResource calendarResource : this.activity.calendarResources)
				{
					Log2.verbose(TAG, "found calendar at " + calendarResource.getDisplayName() + " name: " + calendarResource.getUri().toString());
					// A calendar is kept if it offers tasks while the tasks app is installed,
					// events while calendar sync is enabled, or nothing but time zones.
					if ((calendarResource.supportsComponent(CalendarComponent.VTODO) && tasksEnabled)
						|| (calendarResource.supportsComponent(CalendarComponent.VEVENT) && eventsEnabled)
						|| (calendarResource.isOnlyComponent(CalendarComponent.VTIMEZONE)))
					{
						this.activity.calendarSummaries.add(calendarResource.getUri().getPath());
						this.activity.urls.add(calendarResource.getUri().toString());
						this.activity.calendarNames.add(calendarResource.getDisplayName());
						Integer color = calendarResource.getColor();
						if (color != null)
						{
							this.activity.calendarColors.add(color);
						}
						else
						{
							// Calendars without a server color get the next default color, which
							// is also written back to the resource.
							this.activity.calendarColors.add(OAuthAuthenticatorActivity.CALENDAR_COLORS[colorInx]);
							// update calendar color
							calendarResource.setColor(OAuthAuthenticatorActivity.CALENDAR_COLORS[colorInx]);

							// The index wraps around: with n colors, index n-1 is followed by 0.
							colorInx = (colorInx + 1) % (OAuthAuthenticatorActivity.CALENDAR_COLORS.length);
						}
					}
				}

				// Calendars were found, but if none passed the component check, the NoCalendars
				// path is taken instead of the selection list.
				if (this.activity.calendarSummaries.size() > 0)
				{
					this.activity.handler.post(new ShowCalendarListRunnable(this));
				}
				else
				{
					this.activity.handler.post(new NoCalendarsRunnable(this));
				}
			}
			else
			{
				// Reached when the server returned null or an empty calendar list.
				this.activity.handler.post(new EmptyResultRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Log2.info(TAG, e.toString());
			this.activity.handler.post(new ClientErrorRunnable(this));
		}
		catch (UnauthorizedException e)
		{
			// An unauthorized response leads to the authentication error, not a certificate
			// dialog.
			Log2.info(TAG, e.toString());
			this.activity.handler.post(new CertificateErrorRunnable(this));
		}
		catch (AuthException e)
		{
			Log2.info(TAG, e.toString());
			this.activity.handler.post(new AuthenticatorErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Log2.errorWithThrowable(TAG, "ssl error", e);
			this.activity.handler.post(new SslErrorRunnable(this));
		}
		catch (OAuthErrorResponseException e)
		{
			// The OAuth error response's description, error code, error URI and state are logged
			// for diagnosis.
			Log2.verbose(TAG, e.getDescription() + "\n" + e.getError() + "\n" + e.getErrorUri() + "\n" + e.getState());
			this.activity.handler.post(new AuthLibraryErrorRunnable(this));
		}
		catch (Exception e)
		{
			// Any other failure ends in the generic error dialog.
			Log2.info(TAG, e.toString());
			e.printStackTrace();
			this.activity.handler.post(new ShowGenericErrorRunnable(this));
		}
		finally
		{
			try
			{
				// Runs on every path through the main block, including the early return after the
				// filter check.
				Log2.closeLogFile();
			}
			catch (IOException e)
			{
				Log2.errorWithThrowable(TAG, "couldn't close log file", e);
			}
		}
	}
}
