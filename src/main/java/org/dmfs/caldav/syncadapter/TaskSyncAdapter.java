/*
 * Synchronizes an account's local task lists with remote CalDAV and webcal collections and, when
 * the sync is an initialize request, discovers the remote collections and creates task lists for
 * the new ones. performAccountSync first reads the account's settings from the account manager. In
 * a normal sync it walks each local task list, builds and configures a client for that list, and
 * uses stored and remote sync tokens to decide whether anything must be exchanged; when something
 * must, it runs an EntitySynchronizer between a VCalendarSource and a TaskEntitySource and commits
 * the result. The auth scheme found by the first successful server check is shared by every later
 * list in the same run.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.auth.BasicAuthHandler;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.sync.IgnoredItems;
import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.data.DataException;
import org.dmfs.data.VCalendarSource;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.dav.resources.PrivilegeAware;
import org.dmfs.dav.sync.SyncCollectionName;
import org.dmfs.sync.EntityException;
import org.dmfs.entitysync.EntitySynchronizer;
import org.dmfs.entitysync.SyncStrategy;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.sync.BaseSyncAdapter;
import org.dmfs.tasks.TaskEntitySource;
import org.dmfs.tasks.TaskEventWriter;
import org.dmfs.tasks.TaskListInfo;
import org.dmfs.util.UtilsException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.util.Strings;
import org.dmfs.webcal.WebCalFeed;
import org.dmfs.webcal.WebCalResource;

/**
 * Sync adapter that synchronizes task lists with CalDAV and webcal collections.
 */
public final class TaskSyncAdapter extends BaseSyncAdapter
{
	private final static String TAG = "org.dmfs.caldav.syncadapter.TaskSyncAdapter";

	/**
	 * Upper bound on entries per synchronizer run, reduced by the REDUCESYNCSET factor; the batch
	 * size is half of it, e.g. factor 1 gives a limit of 200 and a batch size of 100 on newer
	 * platforms.
	 */
	private final static int MAX_BATCH_SIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120;


	/**
	 * Set up the sync adapter
	 */
	public TaskSyncAdapter(Context context)
	{
		super(context, false);
	}


	/**
	 * Returns true when there is nothing to do or the account disappears mid-run, false when
	 * discovery throws or when a normal sync paused or left changes unsynchronized.
	 */
	@Override
	public boolean performAccountSync(Account account, Bundle extras, String authority, AuthHandler authenticator) throws IOException,
		InstantiationException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException, ExecutionException,
		TimeoutException, DataException, EntityException, org.dmfs.mimedir.exceptions.ParseException, org.dmfs.mimedir.exceptions.FormatException,
		org.dmfs.mimedir.exceptions.ContentException, org.dmfs.mimedir.exceptions.StateException, UtilsException
	{

		// log extras
		for (String key : extras.keySet())
		{
			Log2.verbose(TAG, key + ": " + extras.get(key));
		}
		String userAgent;

		// An unavailable tasks provider or an authority marked not syncable ends the run early and
		// counts as success.
		if (!AuthenticatorActivity.isTasksAvailable(context) || ContentResolver.getIsSyncable(account, authority) == 0)
		{
			// we can't sync anything right now
			return true;
		}

		// reconstruct the trusted certificate if necessary
		String certPem = accountManager.getUserData(account, "CERT");
		// The trusted certificate is stored as PEM text under "CERT"; it stays null when absent
		// and is otherwise added to every client created below.
		X509Certificate certificate = certPem == null ? null : CertificateUtils.decode(certPem);
		// check if we have a user agent string that looks like ios
		userAgent = accountManager.getUserData(account, "fake_user_agent");
		// check if we need preemptive authentication for WebDAV
		boolean preEmptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		String userName = accountManager.getUserData(account, "USER");
		// hostUrl is only used to decide whether webcal lists get authentication.
		String hostUrl = accountManager.getUserData(account, "URL");

		// Stays true unless the normal-sync branch finds a paused or incomplete list at the end.
		boolean syncSuccess = true;

		// A missing initialize extra reads as false, so ordinary syncs take this branch and
		// initialize requests take the discovery branch below.
		if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE))
		{
			Log2.verbose(TAG, Strings.join(", ", extras.keySet()));
			// isUpload only matters on the ctag path, where it allows an upload-only pass.
			boolean isUpload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
			Log2.debug(TAG, "is Upload: " + isUpload);

			context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

			// Initialised once per run, before any collection is parsed.
			ICalendarSupport.init(context);

			Log2.verbose(TAG, "syncing tasks");

			// parseBoolean yields false for a missing value, so absent "RO" and "SRO" settings
			// mean a two-way sync.
			boolean oneWay = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
			boolean syncClientOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));

			accountManager.getUserData(account, "CONFLICTPOLICY");

			// check if we need to reduce the batch size
			int batchSizeReduce = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");

			// A missing extra reads as 0 and becomes 1. Large factors are clamped so the batch
			// size stays at least 1: with a limit of 200, a factor of 150 would give 200/150/2 =
			// 0, so it becomes 100, giving a limit of 2 and a batch size of 1.
			if (batchSizeReduce == 0)
			{
				batchSizeReduce = 1;
			}
			else if (batchSizeReduce * 2 > MAX_BATCH_SIZE)
			{
				batchSizeReduce = MAX_BATCH_SIZE / 2;
			}

			if (batchSizeReduce > 1)
			{
				Log2.verbose(TAG, "reducing sync set by factor " + batchSizeReduce);
			}

			// One writer serves all lists; it is committed and finishTaskList is called per list.
			TaskEventWriter tw = new TaskEventWriter(context, account.name, account.type);

			// When set, the ctag path is used even for collections that support sync-collection.
			boolean useCompatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

			// Null until a server check succeeds; once set, later lists skip checkServer.
			String sStrategy = null; // don't remember strategy

			// Both flags accumulate across all lists, and either one makes the method return
			// false.
			boolean hasPaused = false;
			boolean hasRemainingChanges = false;

			// Shared by every client in the loop and committed once after it.
			IgnoredItems ignoredItems = new IgnoredItems(context, "ignored_", authority, account);

			for (TaskListInfo calendarInfo : tw.getTaskLists())
			{
				// Declared outside the try so the finally block can shut the client down on every
				// path, including each continue.
				CalDavClient dc = null;

				try
				{
					// A continue here still runs the finally block, which sees dc as null.
					if (!calendarInfo.syncEnabled)
					{
						Log2.verbose(TAG, "skipping " + calendarInfo.url);
						continue;
					}

					// Local changes are never uploaded in one-way mode, so the dirty flag is
					// ignored there.
					boolean isCalendarDirty = calendarInfo.dirty && !oneWay;

					String calenderUrl = calendarInfo.url;
					// A null token becomes "", so the comparisons below work; a non-empty remote
					// token never equals "".
					String syncTokenSetting = calendarInfo.syncToken != null ? calendarInfo.syncToken : "";

					// For URLs starting with this host, each "%25" is replaced by "%" before any
					// request is made.
					if (calenderUrl.startsWith("https://caldav.calendar.yahoo.com"))
					{
						calenderUrl = calenderUrl.replaceAll("%25", "%");
					}

					Log2.verbose(TAG, "Syncing " + calenderUrl + " " + userName);

					// create a CalDAV client, webcal is simulated by http
					if (calenderUrl.startsWith("webcal"))
					{
						dc = new WebCalFeed(context, "http" + calenderUrl.substring(6));
					}
					else if (calenderUrl.startsWith("caldav"))
					{
						dc = new CalDavClient("http" + calenderUrl.substring(6));
					}
					else
					{
						dc = new CalDavClient(calenderUrl);
					}

					String strHostnameVerificationOption = accountManager.getUserData(account, "no_hostname_verification");
					if (Boolean.parseBoolean(strHostnameVerificationOption))

					{
						// we don't want to verify the hostname, so just replace the hostname verifier with a dummy
						dc.setHostnameVerifier(new AllowAllHostnameVerifier());
					}
					// The platform trust store is installed first; the account's own certificate
					// is added on top of it below.
					dc.setKeyStore(new TrustStore(context).keyStore);

					boolean strictTLS = Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls"));
					dc.setStrictSsl(strictTLS);

					// Lists stored as webcal inside a non-webcal account stay unauthenticated,
					// while accounts whose URL is itself webcal still configure authentication.
					if (!calenderUrl.startsWith("webcal") || hostUrl.startsWith("webcal"))
					{
						// don't use authentication for webcal subscriptions
						dc.configure(authenticator);
						dc.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), preEmptiveAuth);
					}

					dc.setProxy(ProxyHelper.getProxyHost(context, account));

					dc.setIgnoreFilter(ignoredItems);

					try
					{
						// A missing setting makes parseInt throw, so the client keeps its default
						// timeout.
						dc.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));

					}
					catch (Exception e)
					{
						// use default socket timeout
					}

					// set the user agent
					if (!TextUtils.isEmpty(userAgent))
					{
						// we do have a user agent, so set it
						dc.setUserAgent(userAgent, null);
					}
					else
					{
						// set our user agent
						dc.setUserAgent(context.getString(SyncConstants.user_agent), new AndroidUserAgent(context));
					}

					// a one-way sync never writes to the server
					if (oneWay)
					{
						dc.setReadOnly();
						Log2.verbose(TAG, "one-way-sync enabled - syncing read only");
					}

					if (certificate != null)
					{
						dc.addTrustedCertificate(certificate);
					}

					// check the server and determine the auth scheme once
					if (sStrategy == null)
					{
						// A failed check skips only this list, and sStrategy stays null so the
						// next list checks again.
						if (!dc.checkServer())
						{
							Log2.verbose(TAG, "url check failed");
							// server check failed, continue with next collection
							continue;
						}
						sStrategy = dc.getAuthScheme();
					}

					// A Basic scheme lets every request send credentials up front.
					if ("BASIC".equalsIgnoreCase(sStrategy))
					{
						dc.setPreemptiveAuth(true);
					}

					// get calendar info
					AbstractCalendarResource calendar;
					boolean isReadOnlyByCalendar = false;

					try
					{
						calendar = dc.loadCalendarResource();
						// The calendar counts as read-only unless it is PrivilegeAware and grants
						// all, write, write-content or write-acl; a resource that is not
						// PrivilegeAware is always read-only.
						isReadOnlyByCalendar = !(calendar instanceof PrivilegeAware && (((PrivilegeAware) calendar).supportsPrivilege(Privilege.all)
							|| ((PrivilegeAware) calendar).supportsPrivilege(Privilege.write)
							|| ((PrivilegeAware) calendar).supportsPrivilege(Privilege.write_content) || ((PrivilegeAware) calendar)
								.supportsPrivilege(Privilege.write_acl)));

						// sStrategy can still be null when checkServer succeeded without reporting
						// a scheme; the retry with preemptive auth is only tried for Basic
						// handlers when the result looks read-only.
						if (sStrategy == null)
						{
							sStrategy = dc.getAuthScheme();
							// we don't know whether the calendar is really read-only, try preemptive authentication
							if (sStrategy == null && isReadOnlyByCalendar && authenticator instanceof BasicAuthHandler)
							{
								Log2.info(TAG, "still not authenticated, enabling preemptive authentication");

								// enable preemptive authentication
								dc.setPreemptiveAuth(true);

								// reload calendar info
								calendar = dc.loadCalendarResource();
								isReadOnlyByCalendar = !(calendar instanceof PrivilegeAware && (((PrivilegeAware) calendar)
									.supportsPrivilege(Privilege.all) || ((PrivilegeAware) calendar).supportsPrivilege(Privilege.write) || ((PrivilegeAware) calendar)
									.supportsPrivilege(Privilege.write_content) || ((PrivilegeAware) calendar).supportsPrivilege(Privilege.write_acl)));

							}

							sStrategy = dc.getAuthScheme();

						}

					}
					catch (DavException e1)
					{
						// A DAV failure skips only this list; the finally block still shuts the
						// client down.
						Log2.debugWithThrowable(TAG, "could not get calendar info", e1);
						// skip this item
						continue;
					}

					// remember whether we are suppose to do a full sync
					boolean doFullSync = isReadOnlyByCalendar | waitForSyncResult();

					// doFullSync uses a non-short-circuit or, so waitForSyncResult is always
					// called. A list is synced if it supports VTODO or advertises only VTIMEZONE.
					if (calendar.supportsComponent(CalendarComponent.VTODO) || calendar.isOnlyComponent(CalendarComponent.VTIMEZONE))
					{
						TaskEntitySource local = new TaskEntitySource(tw, calendarInfo.id);

						// whether the new sync-token is taken from the client instead of the calendar resource
						boolean cacheBusted = false;

						// The ctag path handles collections without the sync-collection report, or
						// any collection when compat mode is set; tokens of two characters or
						// fewer never count as unchanged, so such lists always run a full sync.
						if (!calendar.supportsReport(SyncCollectionName.syncCollectionName) || useCompatSyncMethod)
						{
							String currentRemoteToken = calendar.getSyncToken();
							// Skip when the ctag is unchanged and nothing may be uploaded anyway.
							if (!TextUtils.isEmpty(currentRemoteToken) && currentRemoteToken.length() > 2 && currentRemoteToken.equals(syncTokenSetting)
								&& (oneWay || doFullSync))
							{
								Log2.info(TAG, "nothing to sync, ctag did not change & collection is read only");
								continue;
							}

							// Skip when the ctag is unchanged and there are no local changes.
							if (!TextUtils.isEmpty(currentRemoteToken) && currentRemoteToken.length() > 2 && currentRemoteToken.equals(syncTokenSetting)
								&& !isCalendarDirty)
							{
								Log2.info(TAG, "nothing to sync, collection not dirty & ctag did not change");
								continue;
							}

							// An unchanged ctag with local changes and an upload request resets
							// the sync state so only local changes are pushed; an unchanged ctag
							// with local changes but no upload request falls through to a full
							// listing.
							if (!TextUtils.isEmpty(currentRemoteToken) && currentRemoteToken.length() > 2 && currentRemoteToken.equals(syncTokenSetting)
								&& isUpload)
							{
								Log2.info(TAG, "no changes on remote collection, faking sync-collection");
								dc.resetSyncState();
							}
							else
							{

								// new sync-collection step
								dc.sync(null, true, useCompatSyncMethod);
							}
						}
						else
						{
							// On this path the token to store comes from the client after the
							// sync, not from the calendar properties.
							cacheBusted = true;
							String currentRemoteToken = calendar.getSyncToken();
							if (!TextUtils.isEmpty(currentRemoteToken) && currentRemoteToken.equals(syncTokenSetting) && (oneWay || doFullSync))
							{
								Log2.info(TAG, "nothing to sync, sync-token did not change & collection is read only");
								continue;
							}

							if (!TextUtils.isEmpty(currentRemoteToken) && currentRemoteToken.equals(syncTokenSetting) && !isCalendarDirty)
							{
								Log2.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
								continue;
							}

							// Unlike the ctag path, no upload flag is needed: any unchanged token
							// that reaches here means there are local changes.
							if (!TextUtils.isEmpty(currentRemoteToken) && currentRemoteToken.equals(syncTokenSetting))
							{
								Log2.info(TAG, "no changes on remote collection, faking sync-collection for upload");
								dc.resetSyncState();
							}
							else
							{

								// new sync-collection step
								Log2.verbose(TAG, "synctoken: " + syncTokenSetting);
								// Incremental sync from the stored token; on a first sync the
								// token is "".
								dc.sync(syncTokenSetting, true, false);

								String newSyncToken = dc.getNewSyncToken();
								// The server's new token can still match the old one; without
								// local changes the list is skipped before anything is written.
								if (!TextUtils.isEmpty(newSyncToken) && newSyncToken.equals(syncTokenSetting) && !isCalendarDirty)
								{
									Log2.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
									continue;
								}

								// Records that the server truncated the result, so the run reports
								// failure and a later run picks up the rest.
								hasPaused |= dc.isLimitExceeded();
							}
							// end new sync-collection step
						}

						VCalendarSource remote = new VCalendarSource(dc);
						// isRo is set for one-way syncs and for full syncs; isRoServer is set only
						// when both "RO" and "SRO" are true.
						boolean isRo = oneWay || doFullSync;
						boolean isRoServer = oneWay && syncClientOnly;

						EntitySynchronizer syncAlgorithm = new EntitySynchronizer(remote, local, isRo, isRoServer, new CalendarResourceHolder(calendar));

						// Batch size is half the per-run limit, e.g. factor 2 gives a limit of 100
						// and a batch size of 50.
						syncAlgorithm.setBatchSize(MAX_BATCH_SIZE / batchSizeReduce / 2);

						boolean allQuerysucceeded = syncAlgorithm.sync(new SyncStrategy(1), MAX_BATCH_SIZE / batchSizeReduce);

						// Checked before commit so nothing is written for an account that no
						// longer exists.
						if (!hasAccount(account))
						{
							Log2.warn(TAG, "account has been removed during sync, not committing changes");

							// abort sync
							return true;
						}
						syncAlgorithm.commit();
						// check if we are cache busted
						if (dc.hasDummyEtag())
						{
							// A dummy etag seen by the client triggers another sync right away.
							requestImmediateResync();
						}
						hasRemainingChanges |= !allQuerysucceeded;

						// The token is stored only when it is non-empty, new and every query
						// succeeded, so a partial sync resumes from the old token.
						String syncToken = cacheBusted ? dc.getNewSyncToken() : calendar.getSyncToken();
						if (!TextUtils.isEmpty(syncToken) && !syncToken.equals(calendarInfo.syncToken) && allQuerysucceeded)
						{
							tw.setSyncToken(calendarInfo.id, syncToken);
							tw.commit();
						}
						String updateName = accountManager.getUserData(account, "sync_color_and_name");
						// A missing setting counts as enabled; name and color are copied only
						// after a complete sync.
						if (allQuerysucceeded && (updateName == null || Boolean.parseBoolean(updateName)))
						{
							// copy calendar name and color to the task list
							Integer color = calendar.getColor();
							String displayName = calendar.getDisplayName();

							// Color and name are written only when they differ from the stored
							// values.
							if (color != null && color != calendarInfo.color)
							{
								tw.setTaskListColor(calendarInfo.id, color);
							}
							if (displayName != null && !displayName.equals(calendarInfo.name))
							{
								tw.setTaskListName(calendarInfo.id, displayName);
							}
							long calendarId = calendarInfo.id;
							TaskEventWriter.notifyChanged();
						}

						// The writer is committed and the list finished whether or not name and
						// color were updated.
						tw.commit();
						tw.finishTaskList();
					}
					else
					{
						Log2.error(TAG, "calendar does not support VTODO component");
					}

				}
				catch (NotFoundException e)
				{
					// A missing collection is logged and its list finished; the loop carries on
					// and the return value is not affected.
					Log2.verbose(TAG, e.getMessage());
					tw.finishTaskList();
				}
				finally
				{
					if (dc != null)
					{
						dc.shutdown();
					}
				}
			}
			// Ignored items collected by all clients are saved once here.
			ignoredItems.commit();

			// Checked again so the FULLSYNC flag is not written for a removed account.
			if (!hasAccount(account))
			{
				Log2.warn(TAG, "account has been removed during commit");
				// abort sync
				return true;
			}
			// disable fullsync flag
			accountManager.setUserData(account, "FULLSYNC", "false");
			syncSuccess = syncSuccess && !hasPaused && !hasRemainingChanges;

		}
		else
		{
			// The initialize branch reads "HOST", not "URL"; a webcal host turns task syncing off
			// for the account and reports success.
			String host = accountManager.getUserData(account, "HOST");
			if (host.startsWith("webcal"))
			{
				// disable task syncing for webcal accounts
				ContentResolver.setIsSyncable(account, authority, 0);
				// The tasks authority is set by name here, not through the authority parameter.
				ContentResolver.setSyncAutomatically(account, "org.dmfs.tasks", false);
				return true;

			}
			// find the remote task lists

			CalDavClient dc = new CalDavClient(host);
			try
			{
				// A missing or non-numeric timeout setting leaves the client's default timeout in
				// place.
				dc.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));

			}
			catch (Exception e)
			{
				// use default socket timeout
			}

			// set the user agent
			if (!TextUtils.isEmpty(userAgent))
			{
				// we do have a user agent, so set it
				dc.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
			}
			else
			{
				// set our user agent
				dc.setUserAgent(context.getString(SyncConstants.user_agent), new AndroidUserAgent(context));
			}

			String strHostnameVerificationOption = accountManager.getUserData(account, "no_hostname_verification");
			if (Boolean.parseBoolean(strHostnameVerificationOption))
			{
				// we don't want to verify the hostname, so just replace the hostname verifier with a dummy
				dc.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			// Certificate handling matches the normal-sync branch: trust store first, then the
			// account's certificate.
			dc.setKeyStore(new TrustStore(context).keyStore);
			if (certificate != null)
			{
				dc.addTrustedCertificate(certificate);
			}

			// Discovery always authenticates, unlike webcal lists during a normal sync.
			dc.configure(authenticator);
			dc.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), preEmptiveAuth);

			try
			{
				// Calendars are listed below the path of the host URL.
				List<AbstractCalendarResource> calendars = dc.getCalendars(URI.create(host).getRawPath());
				TaskEventWriter tw = new TaskEventWriter(context, account.name, account.type);
				TaskListInfo[] knownCalendars = tw.getTaskLists();

				// collect all collection urls
				Set<String> seen = new HashSet<String>();
				// Stored URLs use the caldav and webcal marker schemes, so both the rewritten and
				// the raw URL are checked below.
				for (TaskListInfo calendarInfo : knownCalendars)
				{
					seen.add(calendarInfo.url);
				}
				// Random start index in the range 0 to colorTable.length - 1, so new lists without
				// a color don't all start with the same one.
				int nextColor = (int) (Math.random() * AuthenticatorActivity.colorTable.length);
				for (AbstractCalendarResource calendar : calendars)
				{
					String url = calendar.getUri().toString();
					if (calendar instanceof CalDavCalendarResource)
					{
						// mark CalDAV collections
						url = "caldav" + url.substring(4);
					}
					else if (calendar instanceof WebCalResource)
					{
						// simulate webcal by http
						url = "webcal" + url.substring(4);
						((WebCalResource) calendar).save(context);
					}
					// A calendar is skipped if its URL is known in either form.
					if (seen.contains(url) || seen.contains(calendar.getUri().toString()))
					{
						// we've already got this one
						continue;
					}

					// Uses the same VTODO or only-VTIMEZONE rule as the normal sync.
					if (!(calendar.supportsComponent(CalendarComponent.VTODO) || calendar.isOnlyComponent(CalendarComponent.VTIMEZONE)))
					{
						// we ignore calendars without VTODO support
						continue;
					}
					Log2.verbose(TAG, "adding task list " + url);
					int color;
					if (calendar.getColor() != null)
					{
						// use the advertised color
						color = calendar.getColor();
					}
					else
					{
						// generate a new color
						color = AuthenticatorActivity.colorTable[nextColor];
						// Cycles through the table, e.g. with 8 entries index 7 wraps to 0.
						nextColor = ++nextColor % AuthenticatorActivity.colorTable.length;
					}
					tw.insertTaskList(calendar.getDisplayName(), url, color, true);

				}
				tw.commit();
			}
			catch (Exception e)
			{
				// Any discovery failure returns false before the account is marked syncable; the
				// finally block still shuts the client down.
				return false;
			}
			finally
			{
				dc.shutdown();
			}
			// enable syncing on the new account
			// set syncable
			ContentResolver.setIsSyncable(account, authority, 1);
			// Reached only after discovery committed, so syncing is enabled just for accounts
			// whose task lists were created.
			ContentResolver.setSyncAutomatically(account, "org.dmfs.tasks", true);

		}

		// In the initialize branch syncSuccess is still true here.
		return syncSuccess;

	}
}
