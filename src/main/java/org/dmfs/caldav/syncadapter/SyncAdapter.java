package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.auth.BasicAuthHandler;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.sync.IgnoredItems;
import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.calendar.CalendarRecord;
import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.calendar.EventsSource;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.ResIdConstants;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.data.DataException;
import org.dmfs.data.VCalendarSource;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.exceptions.UnexpectedStatusException;
import org.dmfs.dav.requests.ResponseContext;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.dav.resources.PrivilegeAware;
import org.dmfs.dav.sync.SyncCollectionName;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.MimeDirEncodingException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.entitysync.SyncStrategy;
import org.dmfs.entitysync.EntitySyncException;
import org.dmfs.entitysync.EntitySynchronizer;
import org.dmfs.sync.BaseSyncAdapter;
import org.dmfs.util.UtilsException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.util.Strings;
import org.dmfs.webcal.WebCalFeed;
import org.dmfs.webcal.WebCalResource;

/**
 * A sync-adapter for CalDAV servers.
 * 
 */
public final class SyncAdapter extends BaseSyncAdapter
{
	private final static String TAG = "org.dmfs.caldav.syncadapter.SyncAdapter";

	/**
	 * The package name of this app.
	 */
	public static String packageName;

	/**
	 * How many events we wish to process in one batch.
	 */
	private final static int maxBatchSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? 200 : 120;


	/**
	 * Sync ATTENDEE list from the server
	 */
	public static boolean syncAttendees = false;

	/**
	 * Remove 0 alarms from events during sync.
	 */
	public static boolean removeZeroAlarms = false;

	/**
	 * flag that indicates that DTEND shall be enforced.
	 */
	public static boolean enforceDtend = false;

	/**
	 * flag that indicates that the event state shall be fixed.
	 */
	public static boolean fixEventState = false;

	/**
	 * flag that indicates that broken events shall be reported
	 */
	public static boolean reportBrokenEvents = false;

	/**
	 * flag that indicates that Apple's default alarm shall be added to events
	 */
	public static boolean addAppleDefaultAlarm = false;

	/**
	 * This flag indicates whether or not attachment sync is supported. This requires API 16+.
	 */
	public static boolean attachmentSyncSupported = Build.VERSION.SDK_INT >= 16;


	public SyncAdapter(Context context)
	{
		super(context, true);
	}


	@Override
	public boolean performAccountSync(Account account, Bundle extras, String authority, AuthHandler authHandler) throws IOException, InstantiationException,
		InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException, ExecutionException, TimeoutException, DataException,
		EntitySyncException, MimeDirException, MimeDirParseException, MimeDirValueException, MimeDirEncodingException, UtilsException
	{
		/***
		 * Show a notification if the task app is required but not installed.
		 */
		if (!AuthenticatorActivity.isTasksAvailable(context) && Boolean.parseBoolean(context.getString(SyncConstants.task_app_required)))
		{
			Log2.verbose(TAG, "task app not found");

			new ErrorReportBuilder(context).setTitleResId(SyncConstants.task_app_notification_title).setTickerResId(SyncConstants.task_app_notification_text)
				.setContentTextResId(SyncConstants.task_app_notification_text).setActionLabel(SyncConstants.task_app_notification_action)
				.setMessage(context.getString(SyncConstants.task_app_notification_message, context.getString(SyncConstants.app_name))).setPersistent(true)
				.asNotification().setTag("task_app_notification").setNotificationId(12389723).setSendButtonVisible(false).setCancelable(false).show();

			/***
			 * Setting sync-able to -1 disables syncing of tasks.
			 */
			ContentResolver.setIsSyncable(account, "org.dmfs.tasks", -1);

		}
		Resources res = context.getResources();
		Log2.verbose(TAG, Strings.join(", ", extras.keySet()));

		// if upload is true we want to upload local changes to the server
		boolean upload = extras.getBoolean("upload", false);

		// check whether this is a long term sync
		boolean isTall = "long_term".equals(extras.get("sync_window"));

		Log2.debug(TAG, "is Upload: " + upload);

		/*
		 * local preferences
		 */

		// get default shared preferences
		Context applicationContext = context.getApplicationContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(applicationContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// The CalDAV lib needs these flags in order to collect the requested data during sync.
		syncAttendees = (accountManager.getUserData(account, "sync_attendees") != null) ? Boolean.parseBoolean(accountManager.getUserData(account,
			"sync_attendees")) : sharedPreferences.getBoolean("sync_attendees", false);
		removeZeroAlarms = sharedPreferences.getBoolean("remove_0_alarms", false);
		fixEventState = sharedPreferences.getBoolean("fix_event_state", true);
		addAppleDefaultAlarm =
			(accountManager.getUserData(account, "add_apple_default_alarm") != null) ? Boolean.parseBoolean(accountManager.getUserData(account,
				"add_apple_default_alarm")) : sharedPreferences.getBoolean("add_apple_default_alarm",
				res.getBoolean(ResIdConstants.default_add_apple_default_alarm));

		// initialize the iCalendar support
		ICalendarSupport.init(context);

		/*
		 * connection setup
		 */

		// get URL
		String url = accountManager.getUserData(account, "URL");
		// get version
		String version = accountManager.getUserData(account, "VERSION");

		enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
		reportBrokenEvents = sharedPreferences.getBoolean("report_broken_events", false);

		/*
		 * sync range setup
		 */
		// sync range
		String rangeBegin;
		String rangeEnd;
		boolean syncEntireCal;
		if (isTall)
		{
			// use long term settings
			rangeBegin = accountManager.getUserData(account, "long_term_sync_range_past");
			rangeEnd = accountManager.getUserData(account, "long_term_sync_range_future");
			Log2.verbose(TAG, "running long term sync");
			String val = accountManager.getUserData(account, "sync_everything_long_term");
			syncEntireCal = (val != null && Boolean.parseBoolean(val)) || val == null && res.getBoolean(ResIdConstants.default_sync_everything_long_term);
		}
		else
		{
			// use short term settings
			rangeBegin = accountManager.getUserData(account, "SYNCRANGEPAST");
			rangeEnd = accountManager.getUserData(account, "SYNCRANGEFUTURE");
			Log2.verbose(TAG, "running regular sync");
			String val = accountManager.getUserData(account, "sync_everything_regular");
			syncEntireCal = (val != null && Boolean.parseBoolean(val)) || val == null && res.getBoolean(ResIdConstants.default_sync_everything_regular);
		}

		long rangePastMillis;
		try
		{
			rangePastMillis = Long.parseLong(rangeBegin);
		}
		catch (NumberFormatException e)
		{
			// use default value
			rangePastMillis = Long.parseLong(context.getString(SyncConstants.default_sync_range_past));
		}
		long rangeFutureMillis;
		try
		{
			rangeFutureMillis = Long.parseLong(rangeEnd);
		}
		catch (NumberFormatException e)
		{
			// use default value
			rangeFutureMillis = Long.parseLong(context.getString(SyncConstants.default_sync_range_future));
		}

		packageName = context.getPackageName();
		Time earliestSync = new Time("UTC");
		Time latestSync = new Time("UTC");
		// set to the beginning of the current day
		latestSync.setToNow();
		latestSync.hour = 0;
		latestSync.minute = 0;
		latestSync.second = 0;
		// get earliest time for events to sync
		earliestSync.set(latestSync.toMillis(false) - rangePastMillis);
		// get latest time for events to sync
		latestSync.set(rangeFutureMillis + latestSync.toMillis(false));

		// if we are supposed to sync the entire calendar, don't use start and end times
		if (syncEntireCal)
		{
			Log2.info(TAG, "syncing entire calendar");
			earliestSync = null;
			latestSync = null;
		}

		/*
		 * user credentials and auth handling
		 */

		// get user name
		String userName = accountManager.getUserData(account, "USER");
		// read-only account?
		boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
		// read-only on the server?
		boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
		// preemptive auth
		boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

		String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");
		// get the conflict policy
		String conflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");

		// x509 certificate
		String derString = accountManager.getUserData(account, "CERT");
		X509Certificate cert = null;
		if (derString != null)
		{
			cert = CertificateUtils.decode(derString);
		}

		// the sync set reduce factor requested by our caller
		int reduceFactor = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		if (reduceFactor == 0)
		{
			reduceFactor = 1;
		}
		else if (reduceFactor * 2 > maxBatchSize)
		{
			reduceFactor = maxBatchSize / 2;
		}

		if (reduceFactor > 1)
		{
			Log2.verbose(TAG, "reducing sync set by factor " + reduceFactor);
		}

		CalendarRecord[] calendarInfo;
		boolean isSuccess = true;
		CalendarStore calDb;

		calDb = new CalendarStore(context, account.name, account.type);

		try
		{
			if (syncAttendees)
			{
				calDb.checkAttendeesTable();
			}
		}
		catch (Exception e)
		{
			String attendeesTable = calDb.dumpAttendeeColumns();
			Log2.verbose(TAG, "broken attendees table detected, disabling attendee sync");
			new ErrorReportBuilder(context).setMessage("Broken Attendees table detected\nAvailable colums: " + attendeesTable).setTag("brokenattendees")
				.show();
			syncAttendees = false;
		}

		// check UID2445 support
		calDb.hasUid2445Column();

		// check for the custom app columns if jelly bean
		if (Build.VERSION.SDK_INT >= 16 && !calDb.hasCustomAppColumns())
		{
			Log2.info(TAG, "customAppPackge and/or customAppUri column missing - disabling attachment sync");
			attachmentSyncSupported = false;
		}

		boolean useCompatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

		// the auth scheme, determined with the first calendar
		String authScheme = null;

		ResponseContext davHeaders = null;

		boolean hitLimit = false;

		/**
		 * Ignore filter for ignoring list of calendars
		 */
		IgnoredItems ignoreFilter = new IgnoredItems(context, "ignored_", authority, account);

		// get the list of calendars we can sync
		calendarInfo = calDb.loadCalendars();

		for (CalendarRecord calInfo : calendarInfo)
		{
			if (!calInfo.syncEnabled)
			{
				Log2.verbose(TAG, "skipping " + calInfo.syncId);
				continue;
			}

			// check if the calendar is dirty at the start of the sync
			boolean calendarIsDirty = calDb.hasPendingChanges(calInfo.rowId) & !readOnly;
			if (upload && !calendarIsDirty && !isTall)
			{
				Log2.info(TAG, "not performing upload sync for clean calendar " + calInfo.displayName);
				continue;
			}

			String uri = calInfo.syncId;
			String syncToken = (calInfo.url == null) ? "" : calInfo.url;

			boolean isWebCal;
			if (uri.startsWith("https://caldav.calendar.yahoo.com") /* decode escaped percent signs */)
			{
				uri = uri.replaceAll("%25", "%");
			}

			CalDavClient davClient = null;

			try
			{
				Log2.verbose(TAG, "synctoken: " + syncToken);

				Log2.verbose(TAG, "Syncing calendar '" + calInfo.displayName + "' with id " + calInfo.rowId + " at " + uri + " for " + userName);

				// create the client for the calendar URI
				if (uri.startsWith("webcal"))
				{
					davClient = new WebCalFeed(context, "http" + uri.substring(6));
					isWebCal = true;
				}
				else if (uri.startsWith("caldav"))
				{
					davClient = new CalDavClient("http" + uri.substring(6), earliestSync, latestSync);
					isWebCal = false;
				}
				else
				{
					davClient = new CalDavClient(uri, earliestSync, latestSync);
					isWebCal = false;
				}

				boolean noHostnameVerification = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));

				// disable host name verification?
				if (noHostnameVerification)
				{
					davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
				}

				// get default TLS settings
				TrustStore trustStore = new TrustStore(context);

				davClient.setKeyStore(trustStore.keyStore);

				// set strict SSL mode
				davClient.setStrictSsl(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));

				// set credentials
				if (!uri.startsWith("webcal"))
				{
					davClient.configure(authHandler);
					davClient.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), preemptiveAuth);
				}
				else
				{
					// for webcal calendars the credentials are only set if the account itself is a webcal account
					if (url != null && url.startsWith("webcal"))
					{
						davClient.configure(authHandler);
						davClient.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), preemptiveAuth);
					}
				}

				// configure proxy if required
				davClient.setProxy(ProxyHelper.getProxyHost(context, account));

				// Set ignore filter for handling the ignore list
				davClient.setIgnoreFilter(ignoreFilter);

				try
				{
					int socketTimeout = Integer.parseInt(accountManager.getUserData(account, "socket_timeout"));
					davClient.setSocketTimeout(socketTimeout);
				}
				catch (Exception e)
				{
					// malformed timeout value
				}

				// use a fake user agent?
				if (!TextUtils.isEmpty(fakeUserAgent))
				{
					davClient.setUserAgent(fakeUserAgent, (AndroidUserAgent) null);
				}
				else
				{
					// default user agent
					davClient.setUserAgent(context.getString(SyncConstants.user_agent), new AndroidUserAgent(context));
				}

				// a one-way-sync account never writes to the server
				if (readOnly)
				{
					davClient.setReadOnly();
					Log2.verbose(TAG, "one-way-sync enabled - syncing read only");
				}

				// add a trusted certificate if we have one
				if (cert != null)
				{
					davClient.addTrustedCertificate(cert);
				}

				if (authScheme == null)
				{
					// check the connection and get capabilities the first time through the loop
					if (!davClient.checkServer())
					{
						Log2.verbose(TAG, "url check failed");
						continue;
					}

					authScheme = davClient.getAuthScheme();
					davHeaders = davClient.getDavHeaders();
				}
				else
				{
					// set the cached dav headers / capabilities
					davClient.setDavHeaders(davHeaders);
				}

				// set the preemptive authentication flag if necessary
				if ("BASIC".equalsIgnoreCase(authScheme))
				{
					davClient.setPreemptiveAuth(true);
				}

				// load the calendar resource
				AbstractCalendarResource calResource;
				boolean noAccess;

				try
				{
					calResource = davClient.loadCalendarResource();

					// check if the user has write access to the resource
					noAccess = !(calResource instanceof PrivilegeAware && (((PrivilegeAware) calResource).supportsPrivilege(Privilege.all)
						|| ((PrivilegeAware) calResource).supportsPrivilege(Privilege.write)
						|| ((PrivilegeAware) calResource).supportsPrivilege(Privilege.write_content) || ((PrivilegeAware) calResource)
						.supportsPrivilege(Privilege.write_acl)));

					if (authScheme == null)
					{
						// check preemptive authentication option and retry if appropriate
						authScheme = davClient.getAuthScheme();
						if (authScheme == null && noAccess && authHandler instanceof BasicAuthHandler)
						{
							Log2.info(TAG, "still not authenticated, enabling preemptive authentication");
							davClient.setPreemptiveAuth(true);
							calResource = davClient.loadCalendarResource();
							noAccess = !(calResource instanceof PrivilegeAware && (((PrivilegeAware) calResource).supportsPrivilege(Privilege.all)
								|| ((PrivilegeAware) calResource).supportsPrivilege(Privilege.write)
								|| ((PrivilegeAware) calResource).supportsPrivilege(Privilege.write_content) || ((PrivilegeAware) calResource)
								.supportsPrivilege(Privilege.write_acl)));
						}
						authScheme = davClient.getAuthScheme();
					}
				}
				catch (UnexpectedStatusException e)
				{
					Log2.debugWithThrowable(TAG, "could not get calendar info", e);
					continue;
				}

				// combine the ACL based access state with the adapter's flag
				noAccess = noAccess | waitForSyncResult();

				if (!calResource.supportsComponent(CalendarComponent.VEVENT)
					&& !calResource.isOnlyComponent(CalendarComponent.VTIMEZONE))
				{
					Log2.error(TAG, "calendar does not support VEVENT component");
					continue;
				}

				// check if we can use sync collection for syncing
				boolean useSyncCollection;
				// calculated new sync token
				String newSyncToken;
				// the events source
				EventsSource processEventsSource;

				// check if sync-collection is supported
				useSyncCollection = calResource.supportsReport(SyncCollectionName.syncCollectionName) && !useCompatSyncMethod;

				// first check if we should fake sync collection support as nothing has changed
				if (useSyncCollection)
				{
					// get current sync token
					String currentToken = calResource.getSyncToken();
					// if possible check if nothing has changed
					if (!TextUtils.isEmpty(currentToken) && currentToken.equals(syncToken) && (readOnly || noAccess))
					{
						// no changes, and we can't upload anything anywhere, so we are done
						Log2.info(TAG, "nothing to sync, sync-token did not change & collection is read only");
						continue;
					}
					else if (!TextUtils.isEmpty(currentToken) && currentToken.equals(syncToken) && !calendarIsDirty)
					{
						// no changes, and local collection is clean, so we are done
						Log2.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
						continue;
					}
					else if (!TextUtils.isEmpty(currentToken) && currentToken.equals(syncToken))
					{
						// no changes on remote collection, but we at least have to upload the changes
						Log2.info(TAG, "no changes on remote collection, faking sync-collection for upload");
						davClient.resetSyncState();
						// build the events source
						processEventsSource = new EventsSource(calDb, calInfo.rowId, null, null);
					}
					else
					{
						Log2.verbose(TAG, "synctoken: " + syncToken);
						// build the events source
						processEventsSource = new EventsSource(calDb, calInfo.rowId, null, null);
						// perform the sync
						davClient.sync(syncToken, false, false);
						newSyncToken = davClient.getNewSyncToken();
						if (!TextUtils.isEmpty(newSyncToken) && newSyncToken.equals(syncToken) && !calendarIsDirty)
						{
							// no changes, and local collection is clean, so we are done
							Log2.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
							continue;
						}
						hitLimit |= davClient.isLimitExceeded();
					}
				}
				else
				{
					// no sync of any kind supported, so we need to find out what happened to the collection
					// check CTag if provided
					String remoteCTag = calResource.getSyncToken();
					// if possible check if nothing has changed
					if (!TextUtils.isEmpty(remoteCTag) && remoteCTag.length() > 2 && remoteCTag.equals(syncToken) && (readOnly || noAccess))
					{
						// no changes, and we can't upload anything anywhere, so we are done
						Log2.info(TAG, "nothing to sync, ctag did not change & collection is read only");
						continue;
					}
					else if (!TextUtils.isEmpty(remoteCTag) && (remoteCTag.length() > 2) && remoteCTag.equals(syncToken) && !isTall
						&& !calendarIsDirty)
					{
						// no changes, and local collection is clean, so we are done
						Log2.info(TAG, "nothing to sync, collection not dirty & ctag did not change");
						continue;
					}
					else if (!TextUtils.isEmpty(remoteCTag) && (remoteCTag.length() > 2) && remoteCTag.equals(syncToken) && upload && !isTall)
					{
						Log2.info(TAG, "no changes on remote collection, faking sync-collection");
						// no changes on remote collection, but we at least have to upload the changes
						davClient.resetSyncState();
						// build the events source
						processEventsSource = new EventsSource(calDb, calInfo.rowId, null, null);
					}
					else
					{
						// get a list of all existing objects in the collection
						davClient.sync(null, false, useCompatSyncMethod || isWebCal);
						// again, check if we got a supported sync method
						if (useCompatSyncMethod || isWebCal || !davClient.isIncrementalSync())
						{
							// build the events source
							processEventsSource = new EventsSource(calDb, calInfo.rowId, null, null);
						}
						else
						{
							// build the events source
							processEventsSource = new EventsSource(calDb, calInfo.rowId, earliestSync, latestSync);
						}
					}
				}

				// build the sync processor
				VCalendarSource source = new VCalendarSource(davClient);
				boolean readOnlyCollection = readOnly || noAccess;
				EntitySynchronizer processor =
					new EntitySynchronizer(source, processEventsSource, readOnlyCollection, readOnly && serverReadOnly, new CalendarResourceHolder(calResource)
						.setLabel(account.name));
				processor.setBatchSize((maxBatchSize / reduceFactor) / 2);

				// now run the sync
				boolean success = processor.sync(new SyncStrategy(1), maxBatchSize / reduceFactor);
				if (!hasAccount(account))
				{
					Log2.warn(TAG, "account has been removed during sync, not committing changes");
					return true;
				}

				processor.commit();

				// request another sync if the client asks for it
				if (davClient.hasDummyEtag())
				{
					requestImmediateResync();
				}

				isSuccess &= success;

				// update sync token
				String newToken;
				if (useSyncCollection)
				{
					newToken = davClient.getNewSyncToken();
				}
				else
				{
					newToken = calResource.getSyncToken();
				}
				if (!TextUtils.isEmpty(newToken))
				{
					if (!newToken.equals(calInfo.url) && success)
					{
						calDb.setCalendarUrl(calInfo.rowId, newToken);
						calDb.flushBatches();
					}
				}

				// get the sync color and display name if the collection is not managed by a web cal resource.
				String shouldSyncDisplayNameAndcolor = accountManager.getUserData(account, "sync_color_and_name");
				if (success
					&& (shouldSyncDisplayNameAndcolor == null || Boolean.parseBoolean(shouldSyncDisplayNameAndcolor))
					&& !(calResource instanceof WebCalResource && ((WebCalResource) calResource).isManaged()))
				{
					Integer color = calResource.getColor();
					String displayName = calResource.getDisplayName();
					if (color != null && color != calInfo.color)
					{
						calDb.setCalendarColor(calInfo.rowId, color);
					}
					if (displayName != null && !displayName.equals(calInfo.displayName))
					{
						calDb.setCalendarName(calInfo.rowId, displayName);
					}
					calDb.setCalendarPriority(calInfo.rowId, !noAccess);
				}

				if (!calInfo.syncState.equals(calResource.getConnectionInfo()))
				{
					calDb.setSyncState(calInfo.rowId, calResource.getConnectionInfo());
				}
				calDb.flushBatches();
			}
			catch (NotFoundException e)
			{
				Log2.verbose(TAG, e.getMessage());
				calDb.setSyncEnabled(calInfo.rowId, false);
				calDb.flushBatches();
			}
			catch (UnexpectedStatusException e)
			{
				if (e.statusCode == 403)
				{
					Log2.verbose(TAG, e.getMessage());
					calDb.setSyncEnabled(calInfo.rowId, false);
					calDb.flushBatches();
				}
				else if (e.statusCode == 410)
				{
					Log2.verbose(TAG, e.getMessage());
					calDb.setSyncEnabled(calInfo.rowId, false);
					calDb.flushBatches();
				}
				else if (calInfo.syncId.startsWith("webcal"))
				{
					// errors of webcal calendars are ignored
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				if (davClient != null)
				{
					davClient.shutdown();
				}
			}

			// mark the calendar as clean now
			calDb.resetDirty();
		}

		// flush the ignore filter queues
		ignoreFilter.commit();

		if (!hasAccount(account))
		{
			Log2.warn(TAG, "account has been removed during commit");
			return true; // a removed account is not an error
		}

		accountManager.setUserData(account, "FULLSYNC", "false");

		// report a failure if any calendar failed or the upsync limit has been hit
		return isSuccess && !hitLimit;
	}
}
