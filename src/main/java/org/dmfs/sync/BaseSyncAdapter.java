package org.dmfs.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthServiceException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.verify.SignatureCheck;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.carddav.lib.IconResIds;
import org.dmfs.carddav.lib.InvalidDevices;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.CertificateMismatchException;
import org.dmfs.dav.exceptions.DavConnectionException;
import org.dmfs.dav.exceptions.DavStatusException;
import org.dmfs.sync.SyncException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.MimeDirEntityException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.notify.NotificationBuilder;

/**
 * Base class for all sync adapters. It extends {@link AbstractThreadedSyncAdapter} which handles syncs on a separate thread.
 * <p>
 * It takes care of checking the availability of network and authentication.
 * <p>
 * Errors are handled and reported to the user.
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{

	private final static String TAG = "org.dmfs.syncadapter.SyncAdapter";

	/**
	 * The application context
	 */
	protected final Context context;

	/**
	 * The account manager
	 */
	protected final AccountManager accountManager;

	/**
	 * A shared {@link SimpleDateFormat} to parse dates of the form <code>yyyy-MM-dd</code>.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Maps mobile network subtypes to the data service flags that enable them.
	 */
	public final static Map<Integer, Integer> networkTypeFlags = new HashMap<Integer, Integer>();

	static
	{
		// Values are bit masks ANDed with the account's data flags. Subtypes that share a value
		// are enabled together. Unlisted subtypes are governed by bit 0x80000000.
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
	}

	/**
	 * Flag that signals that a resync was requested. If set, the onPerformSync() method will run another sync immediately.
	 */
	private boolean resyncRequested = false;

	/**
	 * The future of a pending sync result or <code>null</code>.
	 */
	private Future syncFuture = null;

	/**
	 * Wait for the sync to finish
	 *
	 * @return <code>true</code> if there is a pending sync and it returned <code>true</code>.
	 */
	protected final boolean waitForSyncResult() throws InterruptedException, ExecutionException, TimeoutException
	{
		// Returns false when no sync is pending. Otherwise it blocks up to 30 s and throws
		// TimeoutException if the result is not ready.
		return syncFuture != null && (Boolean) syncFuture.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Constructs a {@link BaseSyncAdapter} for the given context.
	 *
	 * @param context
	 *            The {@link Context}.
	 * @param autoInitialize
	 *            Whether to auto initialize the sync adapter.
	 */
	public BaseSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		this.context = context;
		accountManager = AccountManager.get(context);
	}

	/**
	 * Check if the given account is still existing
	 *
	 * @param account
	 *            the account to check
	 * @return <code>true</code> if the account exists, <code>false</code> otherwise
	 */
	protected final boolean hasAccount(Account account)
	{
		// Only accounts of the same type are listed, and an exact name match is required.
		for (Account a : accountManager.getAccountsByType(account.type))
		{
			if (a.name.equals(account.name) && a.type.equals(account.type))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Perform a sync for this account.
	 * <p>
	 * This method should return <code>true</code> if it performed a full sync and <code>false</code> if it could not complete the sync in one run. The second
	 * case can happen if there are like local changes that need to be uploaded or there are more resources than can be fetched from the server in one run.
	 * <p>
	 * Subclasses should make sure that an immediate re-sync will complete the sync process, e.g. by taking the sync set size into account, uploading local
	 * changes first, etc. Otherwise the sync fails every time and sync errors are thrown.
	 * <p>
	 * If the sync could not run completed but still succeeded partially and it would make sense to continue the sync immediately, without waiting for the next
	 * scheduled sync, {@link #requestImmediateResync()} should be called.
	 * 
	 * @param account
	 *            The {@link Account} to sync.
	 * @param extras
	 *            The extras of the sync request.
	 * @param authority
	 *            The authority to sync.
	 * @param authHandler
	 *            The {@link AuthHandler} for authentication.
	 * @return <code>true</code> if the sync completed successfully, <code>false</code> otherwise.
	 */
	protected abstract boolean performAccountSync(Account account, Bundle extras, String authority, final AuthHandler authHandler)
		throws Exception;

	/**
	 * Called by subclasses when an immediate re-sync is required and can continue
	 */
	protected final void requestImmediateResync()
	{
		resyncRequested = true;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		AppOnSdWarning.check(context);
		boolean validDevice = true;
		// Each check runs only while all earlier ones passed. Any failure stops the sync before
		// logging is configured or the network is used.
		validDevice = validDevice && SignatureCheck.checkSignature(context, InvalidDevices.brand, Build.BRAND);
		validDevice = validDevice && SignatureCheck.checkSignature(context, InvalidDevices.manufacturer, Build.MANUFACTURER);
		validDevice = validDevice && SignatureCheck.checkSignature(context, InvalidDevices.model, Build.MODEL);
		validDevice = validDevice && SignatureCheck.checkSignature(context, InvalidDevices.product, Build.PRODUCT);
		if (!validDevice)
		{
			Log2.error(TAG, "invalid device");
			new ErrorReportBuilder(context).setMessage("not syncing - invalid device").show();
			return;
		}
		final SharedPreferences appPreferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);
		// Passes file_log_count - 1, so the default 6 gives 5. The value is clamped so it is never
		// below 0.
		Log2.deleteOldLogs(context, Math.max(appPreferences.getInt("file_log_count", 6) - 1, 0));
		try
		{
			int fileLogLevel = Integer.parseInt(appPreferences.getString("file_log_level", String.valueOf(8)));
			// A level of 8 means no file log: existing logs are deleted and only the minimum level
			// is set. Any other level opens a log for this authority, flushed on every write.
			if (fileLogLevel != 8)
			{
				Log2.startLog(context, authority);
				Log2.setImmediateFlush();
			}
			else
			{
				Log2.deleteOldLogs(context, 0);
				Log2.setMinLevel(6);
			}
			Log2.setFileLevel(fileLogLevel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			// Applies on API 16, or on API 17 and above when the manufacturer is Samsung, and only
			// when the workaroundPackage resource is non-empty. API 19 Samsung devices take this
			// branch, not the KitKat one. A missing workaround app only produces a notification,
			// and the sync continues.
			if ((Build.VERSION.SDK_INT == 16
					|| (Build.VERSION.SDK_INT >= 17 && "samsung".equalsIgnoreCase(Build.MANUFACTURER)))
					&& !TextUtils.isEmpty(context.getString(ResourceIds.workaroundPackage)))
			{
				// jelly bean workaround
				Log2.verbose(TAG, "Jelly Bean detected and workaround necessary");
				// check whether workaround app is installed
				try
				{
					context.getPackageManager().getApplicationInfo(context.getString(ResourceIds.workaroundPackage), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log2.verbose(TAG, "Workaround app not found");
					new ErrorReportBuilder(context)
						.setTickerResId(ResourceIds.jellyBeanWorkaroundTicker)
						.setAppNameResId(ResourceIds.jellyBeanWorkaroundTitle)
						.setTitleResId(ResourceIds.jellyBeanWorkaroundTitle)
						.setContentTextResId(ResourceIds.notificationText)
						.setMessage(
							context.getString(ResourceIds.jellyBeanWorkaroundMessage, context.getString(ResourceIds.appName),
								context.getString(ResourceIds.workaroundPackage), context.getString(ResourceIds.workaroundAppInfo)))
						.setHtmlEnabled(true).asNotification().setSignature("JB_BUG")
						.setNotificationId(92732332)
						.hideDeviceInfo()
						.setSendButtonVisible(false)
						.show();
				}
			}
			else if (Build.VERSION.SDK_INT == 19 && !TextUtils.isEmpty(context.getString(ResourceIds.workaroundPackage)))
			{
				// kitkat bug
				try
				{
					context.getPackageManager().getApplicationInfo(context.getString(ResourceIds.workaroundPackage), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log2.verbose(TAG, "Workaround app not found");
					new ErrorReportBuilder(context)
						.setTickerResId(ResourceIds.kitkatWorkaroundTitle)
						.setAppNameResId(ResourceIds.kitkatWorkaroundTitle)
						.setTitleResId(ResourceIds.kitkatWorkaroundTitle)
						.setContentTextResId(ResourceIds.notificationText)
						.setMessage(
							context.getString(ResourceIds.kitkatWorkaroundMessage, context.getString(ResourceIds.appName),
								context.getString(ResourceIds.workaroundPackage), context.getString(ResourceIds.workaroundAppInfo)))
						.setHtmlEnabled(true).asNotification().setSignature("KITKAT_BUG")
						.setNotificationId(92732333)
						.hideDeviceInfo()
						.setSendButtonVisible(false)
						.show();
				}
			}
			// check whether we're still the authenticator
			if (!context.getPackageName().equals(getAuthenticatorPackage(account.type)))
			{
				Log2.warn(TAG, "we're not authenticator, kicking workaround app in the ***");
				// if not, wake up the workaround app and wait a while for us to become the authenticator
				try
				{
					Intent intent = new Intent("org.dmfs.jb_workaround.INIT");
					intent.setPackage(context.getString(ResourceIds.workaroundPackage));
					context.startService(intent);
					int tries = 0;
					// Polls at most 10 times, 5 s apart, so this blocks the sync thread for about
					// 50 s at worst. The sync continues whether or not this app became the
					// authenticator. An interrupt ends the sync; any other exception is only logged.
					while (!context.getPackageName().equals(getAuthenticatorPackage(account.type)) && tries++ < 10)
					{
						Thread.sleep(5000);
					}
				}
				catch (InterruptedException e)
				{
					Log2.warnWithThrowable(TAG, "could not init workaround app", e);
					Thread.currentThread().interrupt();
					return;
				}
				catch (Exception e)
				{
					Log2.warnWithThrowable(TAG, "could not init workaround app", e);
				}

			}
			try
			{
				String trialEnd = context.getString(ResourceIds.trialEnd);
				if (!TextUtils.isEmpty(trialEnd))
				{
					// Parsed in the device's default time zone, so syncing stops from the start of
					// the trialEnd day. An empty resource disables the check. A parse failure is
					// ignored and the sync proceeds.
					Date trialEndDate = dateFormat.parse(trialEnd);
					if (trialEndDate.before(new Date()))
					{
						Log2.info(TAG, "trial period is over, not syncing ...");
						return;
					}
					// Integer division truncates, so 36 h left is logged as 1 day.
					Log2.info(TAG,
						"your trial will expire in " + (((trialEndDate.getTime() - new Date().getTime()) / 1000 / 3600) / 24) + " days");
				}
			}
			catch (Exception e)
			{
				// ignore
			}

			String dataFlagString = accountManager.getUserData(account, "DATASERVICES");
			// A missing DATASERVICES value becomes -1, which sets every bit, so every network rule
			// in isConnectivitySufficient is enabled. A non-numeric value throws here, outside the
			// inner try, so none of the catch blocks below handle it; the finally block still
			// closes the log.
			int dataFlags = TextUtils.isEmpty(dataFlagString) ? -1 : Integer.parseInt(dataFlagString);

			// get value of background data setting
			String requiresBackgroundData = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

			extras.getBoolean("REQUESTAUTOSYNC", false);
			// don't sync if no data connectivity is available
			if (!isConnectivitySufficient(context, dataFlags, requiresBackgroundData))
			{
				Log2.info(TAG, "insufficient connectivity: not syncing " + account.name);
				return;
			}
			Log2.verbose(TAG, "starting sync ...");

			// get the authtoken type and make sure it's ok
			String authTokenType = accountManager.getUserData(account, "authtoken_type");
			// Normalises the stored token type and writes it back. null becomes "password:", and a
			// value without a colon gains one, so "password" becomes "password:". A
			// "oauth2:google.com" type ending in ":" loses that trailing colon.
			if (authTokenType == null)
			{
				authTokenType = "password:";
				accountManager.setUserData(account, "authtoken_type", authTokenType);
			}
			if (!authTokenType.contains(":"))
			{
				authTokenType += ":";
				accountManager.setUserData(account, "authtoken_type", authTokenType);
			}
			else if (authTokenType.startsWith("oauth2:google.com") && authTokenType.endsWith(":"))
			{
				authTokenType = authTokenType.substring(0, authTokenType.length() - 1);
				accountManager.setUserData(account, "authtoken_type", authTokenType);
			}
			AuthRequest authRequest = null;
			try
			{
				AuthMethod authFactory = AuthMethod.get(context, authTokenType);
				// An unknown token type falls back to the password authenticator and stores
				// "password:" for later runs.
				if (authFactory == null)
				{
					authFactory = AuthMethod.get(context, "password:");
					authTokenType = "password:";
					accountManager.setUserData(account, "authtoken_type", "password:");
				}
				authRequest = authFactory.createRequestForAccount(context, account);
				AuthHandler authHandler = authRequest.getAuthHandler(context);

				// Cleared before each run because this is an instance field. Only a request made
				// during this performAccountSync call may trigger the second pass.
				resyncRequested = false;
				boolean syncfinished = performAccountSync(account, extras, authority, authHandler);
				if (!syncfinished)
				{
					Log2.verbose(TAG, "sync incomplete - triggering another sync");
					// An incomplete run halves the reduction factor, for example 8 becomes 4, then
					// 2, then the key is removed. Any value of 2 or less drops the key, so the
					// next run uses the full sync set.
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
					}
					else
					{
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
					}
					// The explicit requestSync carries the changed extras, including the reduction
					// factor, into the follow-up sync.
					syncResult.moreRecordsToGet = true;
					ContentResolver.requestSync(account, authority, extras);
					return;
				}
				// The second pass runs only after a completed first run. It runs without the set
				// reduction and without the upload extra.
				if (resyncRequested)
				{
					Log2.verbose(TAG, "immediate resync necessary");
					extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
					extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
					if (!performAccountSync(account, extras, authority, authHandler))
					{
						syncResult.moreRecordsToGet = true;
						ContentResolver.requestSync(account, authority, extras);
					}
				}
				// Reached after the second pass even when it returned false. That run counts as a
				// success, so the failure counters reset and the timestamp read by
				// reportConnectionError is updated.
				accountManager.setUserData(account, "sync_fail_count", "0");
				accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
				accountManager.setUserData(account, "sync_bind_fail_count", "0");

				// trigger sync completed intent
				Intent completedIntent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
				completedIntent.putExtra("account", account);
				// only deliver the intent to our own package
				completedIntent.setPackage(context.getPackageName());
				context.sendBroadcast(completedIntent);
				Log2.info(TAG, "sync complete");
			}
			catch (OutOfMemoryError e)
			{
				if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
				{
					// give up once the sync set reduction exceeds 64
					new ErrorReportBuilder(context, e).show();
					Log2.verboseWithThrowable(TAG, " " + e.getMessage(), e);
				}
				else
				{
					Log2.error(TAG, "out of memory! Triggering another sync with smaller sync set");
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
					{
						// Each out-of-memory retry doubles the reduction factor: 0 becomes 2, then
						// 4, 8, up to 128. The next failure at 128 exceeds 64 and is reported, so
						// seven retries run before the eighth failure is shown. A missing key
						// reads as 0.
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
					}
					else
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
					}
					ContentResolver.requestSync(account, authority, extras);
				}
			}
			catch (CertificateMismatchException e)
			{
				// The prompt is shown only when the resource is "true", ignoring case. Any other
				// value treats the mismatch like a connection error.
				if (Boolean.parseBoolean(context.getString(ResourceIds.certificatePromptEnabled)))
				{
					Intent promptIntent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
					promptIntent.setPackage(context.getPackageName());
					promptIntent.putExtra("org.dmfs.ACCOUNT", account);
					promptIntent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
					promptIntent.putExtra("org.dmfs.CERT", e.getCertificate());
					NotificationBuilder builder = new NotificationBuilder(context, ResourceIds.untrustedCertificate, (byte) 0);
					builder.setAutoCancel(true).setTicker(ResourceIds.untrustedCertificate).setContentText(ResourceIds.notificationText)
						.setContentIntent(promptIntent).setIcon(android.R.drawable.stat_notify_error);
					builder.show();
				}
				else
				{
					extras.getBoolean("REQUESTAUTOSYNC", false);
					if (BaseSyncAdapter.isConnectivitySufficient(context, dataFlags, requiresBackgroundData))
					{
						reportConnectionError(e, account);
					}
				}
			}
			catch (SSLException e)
			{
				Throwable cause = e.getCause();
				// Only a certificate failure caused by path validation leads to the prompt. Every
				// other SSL failure falls through to the connection error handling.
				if (cause instanceof CertificateException)
				{
					Throwable innerCause = cause.getCause();
					if (innerCause instanceof CertPathValidatorException
						&& Boolean.parseBoolean(context.getString(ResourceIds.certificatePromptEnabled)))
					{
						Intent promptIntent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
						promptIntent.setPackage(context.getPackageName());
						promptIntent.putExtra("org.dmfs.ACCOUNT", account);
						promptIntent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
						CertPath path = ((CertPathValidatorException) innerCause).getCertPath();
						if (path != null)
						{
							// A CertPath lists the target certificate first, so index 0 is the
							// server's certificate. Without a path the prompt opens with no
							// certificate attached.
							promptIntent.putExtra("org.dmfs.CERT", (Serializable) path.getCertificates().get(0));
						}
						NotificationBuilder builder = new NotificationBuilder(context, ResourceIds.untrustedCertificate, (byte) 0);
						builder.setAutoCancel(true).setTicker(ResourceIds.untrustedCertificate).setContentText(ResourceIds.notificationText)
							.setContentIntent(promptIntent).setIcon(android.R.drawable.stat_notify_error);
						builder.show();
						return;
					}
				}
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (BaseSyncAdapter.isConnectivitySufficient(context, dataFlags, requiresBackgroundData))
				{
					reportConnectionError(e, account);
				}
			}
			catch (ConnectTimeoutException | UnknownHostException | SocketTimeoutException | SocketException | DavConnectionException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				// Connectivity is checked again, so errors caused by losing the network mid-sync
				// stay silent.
				if (BaseSyncAdapter.isConnectivitySufficient(context, dataFlags, requiresBackgroundData))
				{
					reportConnectionError(e, account);
				}
			}
			catch (IOException e)
			{
				extras.getBoolean("REQUESTAUTOSYNC", false);
				if (BaseSyncAdapter.isConnectivitySufficient(context, dataFlags, requiresBackgroundData))
				{
					reportConnectionError(e, account);
				}
			}
			catch (DavStatusException | AuthException e)
			{
				// A successful reauthentication that yields a token returns without any
				// notification. Each failure is logged, then the password prompt below is shown.
				if (authRequest != null && authRequest.canReauthenticate())
				{
					try
					{
						authRequest.reauthenticate(context, account);
						if (accountManager.blockingGetAuthToken(account, authTokenType, true) == null)
						{
							throw new AuthException("couldn't get auth token");
						}
						return;
					}
					catch (OperationCanceledException f)
					{
						Log2.errorWithThrowable(TAG, "authentication error " + f.getMessage(), f);
					}
					catch (AuthenticatorException f)
					{
						Log2.errorWithThrowable(TAG, "authentication error " + f.getMessage(), f);
					}
					catch (IOException f)
					{
						Log2.errorWithThrowable(TAG, "authentication error " + f.getMessage(), f);
					}
					catch (AuthException f)
					{
						Log2.errorWithThrowable(TAG, "authentication error " + f.getMessage(), f);
					}
				}
				Intent promptIntent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD");
				promptIntent.setPackage(context.getPackageName());
				if (!"com.android.contacts".equals(authority))
				{
					// calendars and task lists are checked by the calendar app's password screen
					promptIntent.setClass(context, org.dmfs.caldav.authenticator.PasswordQueryActivity.class);
				}
				promptIntent.putExtra("account", account);
				promptIntent.putExtra("icon", IconResIds.accountIcon);
				promptIntent.putExtra("label", ResourceIds.accountLabel);
				String authtokenType = accountManager.getUserData(account, "authtoken_type");
				// A missing type or "http" is offered to the prompt as "password:".
				if (authtokenType == null || "http".equals(authtokenType))
				{
					authtokenType = "password:";
				}
				promptIntent.setData(Uri.parse(authtokenType));
				NotificationBuilder builder = new NotificationBuilder(context, ResourceIds.authenticationError, (byte) 0);
				// The notification is not auto-cancelled, and its id goes with the prompt intent.
				promptIntent.putExtra("org.dmfs.PasswordQuery.notificationId", builder.getId());
				builder.setAutoCancel(false).setTicker(ResourceIds.authenticationError).setContentIntent(promptIntent)
					.setIcon(android.R.drawable.stat_notify_error).setContentText(ResourceIds.notificationText);
				builder.show();

				Log2.errorWithThrowable(TAG, "authentication error " + e.getMessage(), e);
			}
			catch (AuthServiceException | AuthenticatorException | SecurityException e)
			{
				// Notifies only from the third consecutive failure on. The counter is reset only
				// after a successful sync.
				if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
				{
					Log2.errorWithThrowable(TAG, " " + e.getMessage(), e);
					// HTML rendering is enabled only when the message contains a closing tag.
					new ErrorReportBuilder(context, e).setHtmlEnabled(e.getMessage() != null && e.getMessage().contains("</"))
						.setContentTextResId(ResourceIds.notificationText).show();
				}
			}
			catch (Exception e)
			{
				Log2.errorWithThrowable(TAG, " " + e.getMessage(), e);
				new ErrorReportBuilder(context, e).setHtmlEnabled(e.getMessage() != null && e.getMessage().contains("</"))
					.setContentTextResId(ResourceIds.notificationText).show();
			}
		}
		finally
		{
			try
			{
				// Runs on every exit of the outer try, including the early returns for an expired
				// trial or insufficient connectivity.
				Log2.closeLogFile();
			}
			catch (IOException ie)
			{
				// ignore
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Handles connection errors that occurred during the sync. It logs the error and notifies the user via an {@link ErrorReportBuilder} if there was no
	 * successful sync for more than three days or if the user wants connection errors to be reported.
	 *
	 * @param t
	 *            The error.
	 * @param account
	 *            The {@link Account} that failed to sync.
	 */
	private void reportConnectionError(Throwable t, Account account)
	{
		Log2.errorWithThrowable(TAG, "connection error: " + t.getMessage(), t);
		SharedPreferences appPreferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);
		// show notification if there was no sync for more than 3 days or if user wants to report connection errors
		if (getTimeSinceLastSync(account, "last_successfull_sync") > (3 * 24 * 60 * 60 * 1000)
			|| appPreferences.getBoolean("report_connection_timeouts", false))
		{
			new ErrorReportBuilder(context).setTitleResId(ResourceIds.connectionErrorTitle).setAppNameResId(ResourceIds.connectionErrorTitle)
				.setTickerResId(ResourceIds.connectionErrorTitle).setHtmlEnabled(true)
				.setMessage(context.getString(ResourceIds.connectionErrorMessage, t.getClass().getName() + ": " + t.getMessage(), account.name))
				.setContentTextResId(ResourceIds.notificationText).setSignature(t.getMessage()).show();
		}
	}

	/**
	 * Compute the time since the last successful sync in ms.
	 *
	 * @param account
	 *            The {@link Account} we want to check.
	 * @param key
	 *            The key for the user data.
	 * @return The difference in ms.
	 */
	private long getTimeSinceLastSync(Account account, String key)
	{
		String lastSyncString = accountManager.getUserData(account, key);
		long timeSinceLastSync = System.currentTimeMillis();
		try
		{
			// A missing value gives a difference of 0. An unparseable value leaves the full
			// current time, which exceeds any threshold.
			long lastSync = (lastSyncString == null) ? System.currentTimeMillis() : Long.parseLong(lastSyncString);
			timeSinceLastSync = System.currentTimeMillis() - lastSync;
		}
		catch (NumberFormatException e)
		{
			// the current time is returned if lastSyncString can't be decoded
		}

		// Integer division, so 90 minutes is logged as 1 hour.
		Log2.info(TAG, "last successfull sync was " + (timeSinceLastSync / 3600 / 1000) + " hours ago");

		return timeSinceLastSync;
	}

	/**
	 * Increment and return the failure count for the given key.
	 *
	 * @param account
	 *            The {@link Account} the counter belongs to.
	 * @param key
	 *            The key of the counter in the user data.
	 * @return The incremented failure count.
	 */
	private int incrementFailureCount(Account account, String key)
	{
		String failCountString = accountManager.getUserData(account, key);
		// A missing or non-numeric counter counts as 0, so the first failure stores "1". The
		// stored value is returned.
		int failCount = 0;
		if (failCountString != null)
		{
			try
			{
				failCount = Integer.parseInt(failCountString);
			}
			catch (NumberFormatException e)
			{
				// don't care, failCount is 0 in case of NumberFormatException
			}
		}
		accountManager.setUserData(account, key, Integer.toString(++failCount));
		Log2.error(TAG, "sync failed " + failCount + " time(s) in series. Failing counter: " + key);

		return failCount;
	}

	public static boolean isConnectivitySufficient(Context context, int dataFlags, String requiresBackgroundData)
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// No active network always means insufficient connectivity.
		if (networkInfo == null)
		{
			return false;
		}
		boolean connected = true;
		int networkType = networkInfo.getType();
		int networkSubtype = networkInfo.getSubtype();

		Log2.verbose(TAG, "background data setting: " + requiresBackgroundData + "  background data value:" + connManager.getBackgroundDataSetting());
		Log2.verbose(TAG, "network type: " + networkType + "   newtork subtype: " + networkSubtype + "   is connected: " + networkInfo.isConnected()
			+ "   is available: " + networkInfo.isAvailable());

		// check generic connectivity status
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// From ICS on, availability is required. Being connected is needed only when
			// requiresBackgroundData is set. Before ICS, the system background data setting takes
			// the place of the connected state.
			connected &= (networkInfo.isAvailable() && (networkInfo.isConnected() || TextUtils.isEmpty(requiresBackgroundData)));
		}
		else
		{
			connected &= (networkInfo.isConnected() && (connManager.getBackgroundDataSetting() || TextUtils.isEmpty(requiresBackgroundData)));
		}
		// consider network type specific sync policy
		if (networkType == ConnectivityManager.TYPE_WIFI && (dataFlags & 0x8) != 0)
		{
			// With bit 0x8, WiFi also passes when the account's background data value is
			// "exceptwifi" and the network is available, or connected before ICS.
			connected = connected
					|| (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? networkInfo.isAvailable() : networkInfo.isConnected()) && "exceptwifi"
							.equals(requiresBackgroundData));
		}
		else if (networkType == ConnectivityManager.TYPE_WIMAX && (dataFlags & 0x100) != 0)
		{
			// keep the generic connectivity status
		}
		else if (networkType == ConnectivityManager.TYPE_BLUETOOTH && (dataFlags & 0x40) != 0)
		{
			// keep the generic connectivity status
		}
		else if (networkType == ConnectivityManager.TYPE_ETHERNET && (dataFlags & 0x80) != 0)
		{
			connected = connected
					|| (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? networkInfo.isAvailable() : networkInfo.isConnected()) && "exceptwifi"
							.equals(requiresBackgroundData));
		}
		else if (networkType == ConnectivityManager.TYPE_MOBILE)
		{
			// for mobile: check the specific connection type
			Integer flag = networkTypeFlags.get(networkSubtype);
			// The generic check above must pass, and then either a listed subtype whose flag bits
			// meet dataFlags or an unlisted subtype with bit 0x80000000 set is required. With
			// dataFlags of -1 every bit is set, so any listed subtype passes the flag test.
			connected = connected && (flag != null && (flag & dataFlags) != 0 || flag == null && (dataFlags & 0x80000000) != 0);
		}
		else
		{
			// only the flag for other networks decides
			connected = (dataFlags & 0x80000000) != 0;
		}
		return connected;
	}

	/**
	 * Return the package name of the authenticator of the given account type as provided by {@link AuthenticatorDescription}.
	 * 
	 * @return The package name or <code>null</code> if there is no authenticator for this account type.
	 */
	private String getAuthenticatorPackage(String accountType)
	{
		// The first authenticator registered for the type wins. null means none, so the package
		// comparison in onPerformSync fails and the workaround app is started.
		for (AuthenticatorDescription authDesc : accountManager.getAuthenticatorTypes())
		{
			if (TextUtils.equals(authDesc.type, accountType))
			{
				return authDesc.packageName;
			}
		}
		return null;
	}
}
