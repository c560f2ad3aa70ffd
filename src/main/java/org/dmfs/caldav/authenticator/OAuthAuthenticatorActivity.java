package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.ProxySetter;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.HtmlAsset;
import org.dmfs.android.info.StringResource;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.caldav.lib.MenuItemIds;
import org.dmfs.caldav.lib.ResourceIdConstants;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuthProtocolException;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.PeriodicSyncs;
import org.dmfs.tasks.TaskEventWriter;

/**
 * Activity that presents an OAuth2 web login and creates or updates a CalDAV account.
 */
public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{
	// log tag
	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * Request code of the account name activity.
	 */
	private final static int GET_ACCOUNT_NAME = 1;

	/**
	 * Request code of the calendar selection activity.
	 */
	private final static int CALENDAR_SELECTION = 2;

	/**
	 * Request code of the setup options activity.
	 */
	private final static int SETUP_OPTIONS = 3;

	/**
	 * Dialog ids.
	 */
	private final static int PROGRESS_DIALOG = 1;
	/**
	 * Dialog ids must stay distinct, because onCreateDialog switches on them.
	 */
	private final static int NAME_INVALID = 2;
	private final static int UNAUTHORIZED = 3;
	private final static int PASSWORD_INVALID = 4;
	private final static int UNTRUSTED_CERTIFICATE = 5;
	private final static int NO_2FA = 6;

	/**
	 * Pattern to match dotted numeric hosts with leading zeros.
	 */
	private final static Pattern HOST_PATTERN = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");

	/**
	 * Pattern to match a mailto URI
	 */
	final static Pattern MAILTO_PATTERN = Pattern.compile("mailto:(.*)");

	/**
	 * calendar color palette
	 */
	public final static int[] CALENDAR_COLORS = new int[] { 0xffc00000, 0xff00c000, 0xff0000c0, 0xffc0c000, 0xff00c0c0, 0xffc000c0, 0xff804000,
			0xff008040, 0xff400080, 0xff800040, 0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080,
			0xffff0000, 0xff00ff00, 0xff0000ff, 0xffff8000, 0xff80ff00, 0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };

	/**
	 * The {@link AccountManager} of the system.
	 */
	private AccountManager accountManager;

	/**
	 * The data URI of the starting intent. It selects the OAuth2 configuration and is stored as the auth token type.
	 */
	Uri intentData;

	/**
	 * The server's URL.
	 */
	String serverUrl;

	/**
	 * A background thread which performs the login and calendar discovery.
	 */
	Thread loginThread = null;

	/**
	 * A {@link Handler} to post events back to the UI/main thread.
	 */
	Handler handler = new Handler();

	/**
	 * The name of this account.
	 */
	String accountName;

	/**
	 * Whether this account should be stored as read-only.
	 */
	private boolean readOnly = false;

	/**
	 * Whether this is an account creation or an update.
	 */
	boolean createAccount;

	/**
	 * Whether color or name sync should be updated. This is true, if either this is an account creation or the user has confirmed that color and name updates
	 * should be applied while updating.
	 */
	private boolean updateColorOrNames = true;

	/**
	 * The server's certificate, if any.
	 */
	X509Certificate serverCertificate;

	/**
	 * The server's server certificate, if we decided to trust it.
	 */
	X509Certificate pinnedCertificate = null;

	/**
	 * The bundle with user-defined or pre-defined options for the service
	 */
	Bundle options;

	private boolean forceLogin = false;

	/**
	 * A list of the names of the calendars the user can select from. Each name corresponds to the key with the same index in {@link #selectedKeys}. This list is
	 * synchronized with {@link #urls} and other array lists.
	 */
	ArrayList calendarNames = new ArrayList();

	/**
	 * A list of the URL-paths of the calendars the user can select from. Each path corresponds to the key with the same index in {@link #selectedKeys}. This
	 * list is synchronized with {@link #calendarNames} and other array lists.
	 */
	ArrayList urls = new ArrayList();

	/**
	 * The user name.
	 */
	private String userName;

	/**
	 * A list of the summaries of the calendars the user can select from. Each summary corresponds to the key with the same index in {@link #selectedKeys}.
	 * This list is synchronized with {@link #calendarNames} and other array lists.
	 */
	ArrayList calendarSummaries = new ArrayList();

	/**
	 * A list of the keys (or positions in the list) of the calendars the user has selected to sync with the device. Each key corresponds to another position
	 * in the other array lists.
	 */
	ArrayList selectedKeys = new ArrayList();

	/**
	 * A list of the selected colors for each calendar the user can select from. Each color corresponds to the key with the same index in
	 * {@link #selectedKeys}. This list is synchronized with {@link #calendarNames} and other array lists.
	 */
	ArrayList calendarColors = new ArrayList();

	/**
	 * The account name the user has chosen, if there are multiple accounts.
	 */
	String selectedAccount = null;

	/**
	 * The list of discovered calendar resources. This will be set after running {@link CalendarDiscoveryThread}.
	 */
	List<AbstractCalendarResource> calendarResources;

	/**
	 * A token (the authorization information)
	 */
	OAuth2AuthToken authToken;

	/**
	 * The OAuth2 secret, stored as the account password.
	 */
	OAuth2Secret authSecret;

	/**
	 * The {@link WebView} showing the login page.
	 */
	private WebView webView;

	/**
	 * Flow for OAUTH
	 */
	OAuth2Client oauth2Flow;

	/**
	 * The OAuth2 redirect URI
	 */
	String redirectUri;

	/**
	 * Returns a human-readable fingerprint of a X509 certificate. The fingerprint is a SHA1 hash of the binary DER representation of the certificate with
	 * the bytes separated by colons.
	 * 
	 * @param c
	 *            the certificate
	 * @return the fingerprint or an empty string on error
	 */
	private static String getCertificateFingerprint(X509Certificate c)
	{
		// Any failure in encoding or hashing yields an empty string, never a partial fingerprint.
		// SHA1 always gives 20 bytes, so a result has 20 hex groups joined by 19 colons.
		String numbers = "";
		try
		{
			byte[] der = c.getEncoded();
			byte[] sha1 = CertificateUtils.digest("SHA1", der);
			numbers = CertificateUtils.toHex(":", sha1);
		}
		catch (Exception ex)
		{
			return "";
		}
		return numbers;
	}

	/**
	 * Extracts all CNs from a X500 principal of a X509 certificate.
	 * 
	 * @param p
	 *            the principal
	 * @return the common name
	 */
	private static String getCommonName(X500Principal p)
	{
		// getName() returns the RFC 2253 form, which has no space after the commas, so startsWith
		// sees each attribute directly. All CN values are joined without a separator, e.g.
		// "CN=a,O=b,CN=c" gives "ac". Only the spellings "CN", "cn" and "Cn" are matched.
		String name = p.getName();
		String[] parts = name.split(",");
		String cn = "";
		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				cn += part.substring(3); // not fully RFC-compatible. ; and , are allowed in strings if escaped with "\"
			}
		}
		return cn;
	}

	/**
	 * Checks whether tasks app is installed
	 * 
	 * @param context
	 *            android context
	 * @return <code>true</code> if any app that provides the tasks provider is installed and tasks syncing is enabled, <code>false</code> otherwise.
	 */
	public static boolean isTasksAppInstalled(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		int size = 0;
		try
		{
			// NameNotFoundException means the tasks package is not installed, which counts as
			// false. Otherwise the app needs at least one provider and the configuration flag must
			// be "true".
			size = packageManager.getPackageInfo("org.dmfs.tasks", PackageManager.GET_PROVIDERS).providers.length;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		return size > 0 && Boolean.parseBoolean(context.getString(SyncConstants.tasksSyncEnabled));
	}

	/**
	 * Checks if an account was already created with the given name.
	 * 
	 * @param name
	 *            the account name
	 * @param type
	 *            the account type
	 * 
	 * @return true if the account exists, false otherwise.
	 */
	private boolean hasAccount(String name, String type)
	{
		// Names are compared exactly and case-sensitively, and only within the given account type.
		for (Account a : accountManager.getAccountsByType(type))
		{
			if (a.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a new account with the given account name and user data. Also marks the service as syncable and adds the periodic syncs.
	 */
	final void finishLogin()
	{
		Log2.info(TAG, "finishLogin()");

		// Both flags are read once, so the user data, the created calendars and task lists, and
		// the sync settings all agree.
		boolean tasksWithCalendars = isTasksAppInstalled(this);
		boolean syncCalendars = isCalendarSyncEnabled(this);
		final Account account = new Account(accountName, getString(SyncConstants.accountType));

		Log2.info(TAG, "account created");

		// On an update only the password (the new OAuth2 secret) is replaced. The proxy and sync
		// settings below apply to both cases.
		if (createAccount)
		{
			// create the account
			Bundle data = new Bundle();
			// Requires at least one discovered URL; an empty list throws IndexOutOfBoundsException
			// here before any account is added.
			data.putString("URL", (String) urls.get(0));
			data.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			data.putString("HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				data.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				data.putString("enforce_dtend", "true");
			}
			data.putString("USER", userName);
			data.putString("VERSION", "1");
			data.putString("RO", Boolean.toString(readOnly));
			if (pinnedCertificate != null)
			{
				data.putString("CERT", CertificateUtils.encode(pinnedCertificate));
			}
			data.putString("USER", userName);
			data.putString("PERIODICSYNC", "true");
			data.putString("long_term_sync", "true");
			data.putString("SYNCINTERVAL", getString(SyncConstants.syncInterval));
			data.putString("long_term_sync_interval", getString(SyncConstants.longTermSyncInterval));
			data.putString("SYNCRANGEPAST", getString(SyncConstants.syncRangePast));
			data.putString("SYNCRANGEFUTURE", getString(SyncConstants.syncRangeFuture));
			data.putString("long_term_sync_range_past", getString(SyncConstants.longTermSyncRangePast));
			data.putString("long_term_sync_range_future", getString(SyncConstants.longTermSyncRangeFuture));
			data.putString("sync_attendees", getString(SyncConstants.syncAttendees));
			data.putString("authtoken_type", intentData.toString());
			Log2.info(TAG, "add account ");
			accountManager.addAccountExplicitly(account, authSecret.toString(), data);
			accountManager.setUserData(account, "URL", (String) urls.get(0));
			accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent"))
					? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			accountManager.setUserData(account, "HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (pinnedCertificate != null)
			{
				String pinnedCert = CertificateUtils.encode(pinnedCertificate);
				accountManager.setUserData(account, "CERT", pinnedCert);
			}
			accountManager.setUserData(account, "USER", userName);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "SYNCINTERVAL", getString(SyncConstants.syncInterval));
			accountManager.setUserData(account, "long_term_sync_interval", getString(SyncConstants.longTermSyncInterval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(SyncConstants.syncRangePast));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(SyncConstants.syncRangeFuture));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(SyncConstants.longTermSyncRangePast));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(SyncConstants.longTermSyncRangeFuture));
			accountManager.setUserData(account, "authtoken_type", intentData.toString());

			// The key is written only when it is "false": the user changed a color or name during
			// selection, or the configuration disables it. Otherwise it is left unset.
			if (!updateColorOrNames || !Boolean.parseBoolean(getString(SyncConstants.syncColorAndName)))
			{
				// don't sync color and name
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}

			accountManager.setUserData(account, "sync_attendees", getString(SyncConstants.syncAttendees));

			CalendarStore cs = new CalendarStore(this, accountName, getString(SyncConstants.accountType));
			// tw is null unless task lists are wanted, which is why every use of it is guarded by
			// tasksWithCalendars.
			TaskEventWriter tw = (tasksWithCalendars ? new TaskEventWriter(this, accountName, getString(SyncConstants.accountType)) : null);
			// The index i into calendarResources is tested against selectedKeys, so the keys must
			// be positions in calendarResources. Unselected resources are still created, with
			// false as the last argument. Here i is autoboxed to Integer, which matches the
			// Integer keys from the selection activity.
			for (int i = 0; i < calendarResources.size(); ++i)
			{
				AbstractCalendarResource resource = (AbstractCalendarResource) calendarResources.get(i);
				// add the calendar
				if (syncCalendars && (resource.supportsComponent(CalendarComponent.VEVENT) || resource.isOnlyComponent(CalendarComponent.VTIMEZONE)))
				{
					cs.insertCalendar(resource.getDisplayName(), resource.getUri().toString(), resource.getColor(),
							selectedKeys.contains(i));
				}
				// add the task list
				if (tasksWithCalendars && (resource.supportsComponent(CalendarComponent.VTODO) || resource.isOnlyComponent(CalendarComponent.VTIMEZONE)))
				{
					tw.insertTaskList(resource.getDisplayName(), resource.getUri().toString(), resource.getColor(),
							selectedKeys.contains(i));
				}
			}
			if (syncCalendars)
			{
				// Calendars are written in batches, so nothing is stored until this flush.
				cs.flushBatches();
			}
			if (tasksWithCalendars)
			{
				// commit the task lists
				tw.commit();
			}
			accountManager.setPassword(account, authSecret.toString());
		}
		else
		{
			accountManager.setPassword(account, authSecret.toString());
		}

		accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
		accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));

		// setIsSyncable with -1 marks the provider as unknown rather than 0, "not syncable". The
		// same pattern is used for tasks below.
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", syncCalendars);
		ContentResolver.setIsSyncable(account, "com.android.calendar", syncCalendars ? 1 : -1);

		ContentResolver.setSyncAutomatically(account, "org.dmfs.tasks", tasksWithCalendars);
		ContentResolver.setIsSyncable(account, "org.dmfs.tasks", tasksWithCalendars ? 1 : -1);

		Log2.info(TAG, "set sync auto");
		// callback to the AccountManager
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(SyncConstants.accountType));
		// add periodic sync
		Bundle b = new Bundle();
		// Long.valueOf throws NumberFormatException if the configured interval is not numeric. The
		// regular syncs get the empty bundle; "sync_window" is put into it only afterwards, for
		// the calendar provider only.
		PeriodicSyncs.addPeriodicSyncs(account, Long.valueOf(getString(SyncConstants.syncInterval)), b);

		if (syncCalendars)
		{
			b.putString("sync_window", "long_term");
			PeriodicSyncs.addPeriodicSyncsFor(account, Long.valueOf(getString(SyncConstants.longTermSyncInterval)), b,
					"com.android.calendar");
		}

		// This must be set before finish(), because AccountAuthenticatorActivity reports the
		// stored bundle to the AccountManager caller on finish and reports a cancellation when
		// none was set.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		// all done
		Toast.makeText(this, getString(SyncConstants.accountCreatedMessage), Toast.LENGTH_LONG).show();

		Log2.info(TAG, "finish");
		NextStepsActivity.start(this, getString(SyncConstants.nextStepsTitle),
				getString(SyncConstants.nextStepsMessage, getString(SyncConstants.appName),
						org.dmfs.carddav.authenticator.AuthenticatorActivity.describeProviders(this, account)), account);
		finish();
	}

	/**
	 * Checks whether calendar sync is enabled in the configuration.
	 * 
	 * @param c
	 *            context
	 * @return if calendar sync is enabled.
	 */
	public static boolean isCalendarSyncEnabled(Context c)
	{
		return Boolean.parseBoolean(c.getString(SyncConstants.calendarSyncEnabled));
	}

	/**
	 * Display a dialog which displays a list of calendars to choose from. Not all calendars have to be selected.
	 */
	final void showCalendarSelection()
	{
		// With no discovered calendars nothing is shown, and the progress dialog is left as it is.
		if (calendarResources.size() > 0)
		{
			// remove login dialog
			removeDialog(PROGRESS_DIALOG);

			// show list of calendars to select from
			Intent i = new Intent(getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(SyncConstants.selectCalendarsTitle));
			i.putExtra("back", getString(SyncConstants.backButton));
			// When the naming step is skipped, this dialog is the last step, so its button reads
			// "finish".
			i.putExtra("next", Boolean.parseBoolean(getString(SyncConstants.skipAccountName)) ? getString(SyncConstants.finishButton)
					: getString(SyncConstants.nextButton));
			i.putExtra("multiselect", true);
			i.putExtra("allowmodify", true);
			i.putExtra("editcolor", true);
			i.putExtra("showsummary", true);
			i.putExtra("showcolors", true);
			// The user must select at least one calendar.
			i.putExtra("minsel", 1);
			i.putExtra("select_all", Boolean.parseBoolean(getString(SyncConstants.selectAll)));
			// These lists are passed in parallel, so they must keep the same order and length.
			i.putStringArrayListExtra("names", calendarNames);
			i.putIntegerArrayListExtra("keys", selectedKeys);
			i.putIntegerArrayListExtra("colors", calendarColors);
			i.putStringArrayListExtra("summaries", calendarSummaries);
			startActivityForResult(i, CALENDAR_SELECTION);
		}
	}

	/**
	 * Removes the progress dialog and shows the {@link #PASSWORD_INVALID} dialog.
	 */
	void showPasswordInvalid()
	{
		removeDialog(PROGRESS_DIALOG);
		showDialog(PASSWORD_INVALID);
	}

	/**
	 * Removes the progress dialog and shows the {@link #NAME_INVALID} dialog.
	 */
	/**
	 * Shows the connection error dialog (2) of the given activity.
	 */
	static void showErrorDialog(OAuthAuthenticatorActivity activity)
	{
		activity.showNameInvalid();
	}


	/**
	 * Shows the authentication error dialog (3) of the given activity.
	 */
	static void showAuthenticationError(OAuthAuthenticatorActivity activity)
	{
		activity.onUnauthorized();
	}


	/**
	 * Shows the nothing-found dialog (4) of the given activity.
	 */
	static void restoreState(OAuthAuthenticatorActivity activity)
	{
		activity.showPasswordInvalid();
	}


	void showNameInvalid()
	{
		try
		{
			removeDialog(PROGRESS_DIALOG);
			showDialog(NAME_INVALID);
		}
		catch (Exception e)
		{
			// ignore failures to change the dialogs
		}
	}

	/**
	 * Handles an unauthorized response. Updates of existing accounts are finished anyway, new accounts show the {@link #UNAUTHORIZED} dialog.
	 */
	void onUnauthorized()
	{
		// For an update the current secret is stored anyway via finishLogin; only a new account
		// stops with the dialog.
		try
		{
			removeDialog(PROGRESS_DIALOG);
			Log2.info(TAG, "unauthorized");
			if (!createAccount)
			{
				finishLogin();
			}
			else
			{
				showDialog(UNAUTHORIZED);
			}
		}
		catch (Exception e)
		{
			// ignore failures to change the dialogs
		}
	}

	/**
	 * Starts calendar discovery in the background. Each call replaces loginThread; an earlier
	 * thread is not stopped.
	 */
	public final void startLoginThread(String userName)
	{
		// run thread to discover calendars
		loginThread = new CalendarDiscoveryThread(this, userName);
		loginThread.start();
	}

	/**
	 * Checks if the given {@link CalDavClient} matches the filter string configured for this service. An empty filter matches any service.
	 * 
	 * @param client
	 *            The {@link CalDavClient} to check.
	 * 
	 * @return true if the service matches, false otherwise
	 */
	public final boolean matchesFilter(CalDavClient client) throws IOException
	{
		String filter = getString(SyncConstants.serviceFilter);
		// && binds tighter than ||, so this reads: no filter, or a match on the current server, or
		// (nextServer() succeeds and the next server matches). It advances at most one server, and
		// the second lookup runs only if nextServer() returns true.
		return TextUtils.isEmpty(filter) || client.getHeaderValue(filter) != null || client.checkServer() && client.getHeaderValue(filter) != null;
	}

	/**
	 * Forward the return values of the intents we started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Activities started by this activity, we have to forward the return values
		if (requestCode == GET_ACCOUNT_NAME)
		{
			// user has chosen to create an account or has selected an existing account
			if (resultCode == RESULT_OK)
			{
				// account creation
				accountName = data.getStringExtra("aname");
				this.readOnly = readOnly || data.getBooleanExtra("rw", true);

				finishLogin();
			}
			else
			{
				// Leaving the naming step without OK returns to the calendar selection.
				showCalendarSelection();

			}
		}
		else if (requestCode == CALENDAR_SELECTION)
		{
			// continue creating the account
			if (resultCode == RESULT_OK)
			{
				calendarNames = data.getStringArrayListExtra("names");
				selectedKeys = data.getIntegerArrayListExtra("keys");
				calendarColors = data.getIntegerArrayListExtra("colors");
				// false if the user changed any color or name in the selection dialog.
				updateColorOrNames = !data.getBooleanExtra("changed_color_or_name", false);

				showDialog(PROGRESS_DIALOG);

				// remove login dialog
				removeDialog(PROGRESS_DIALOG);

				Log2.info(TAG, "login succeded");

				URI uri = URI.create(serverUrl);
				if (userName != null && accountName == null)
				{
					if (!userName.contains("@"))
					{
						if (!TextUtils.isEmpty(getString(SyncConstants.accountDomain)))
						{
							accountName = userName + "@" + getString(SyncConstants.accountDomain);
						}
						else
						{
							accountName = userName + "@" + uri.getHost();
						}

					}
					else
					{
						accountName = userName;
					}
				}

				if (!Boolean.parseBoolean(getString(SyncConstants.skipAccountName)))
				{
					// ask user for a name for this account
					Intent getName = new Intent(getBaseContext(), GetAccountNameActivity.class);
					getName.putExtra("aname", accountName);
					getName.putExtra("atype", getString(SyncConstants.accountType));
					getName.putExtra("rw", false);
					getName.putExtra("romessage", readOnly);
					startActivityForResult(getName, GET_ACCOUNT_NAME);
				}
				else if (!hasAccount(accountName, getString(SyncConstants.accountType)))
				{
					// account does not yet exist, we can safely create it
					finishLogin();
				}
				else
				{
					Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
					finish();
				}

			}
		}
		else if (requestCode == SETUP_OPTIONS)
		{
			if (resultCode == RESULT_OK)
			{
				// The options are replaced as a whole by the setup activity's result; a cancelled
				// setup keeps the previous options.
				options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// create an AccountManager instance for later use
		accountManager = AccountManager.get(this);

		// intent which started this activity
		Intent intent = getIntent();
		// the server URL and the name of an existing account
		serverUrl = intent.getStringExtra("url");
		// A missing account name means a new account is created; a given name means the existing
		// account of that name is updated.
		accountName = intent.getStringExtra("accountname");
		createAccount = accountName == null;

		intentData = intent.getData();

		Bundle providerDefaults = intent.getBundleExtra("defaults");
		String providerName;
		if (providerDefaults != null && !TextUtils.isEmpty(providerName = providerDefaults.getString("provider_name")))
		{
			setTitle(getString(SyncConstants.titleWithProvider, providerName));
		}

		// CookieSyncManager must be created before CookieManager is used on older Android
		// versions. Clearing all cookies means the login page starts without any earlier web
		// session.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();

		this.webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		try
		{
			oauth2Flow = new OAuth2(this, intentData).createSession();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		if (oauth2Flow == null)
		{
			finish();
			return;
		}
		redirectUri = oauth2Flow.getRedirectUri();
		oauth2Flow.authorize();
		String authUrl = null;
		try
		{
			authUrl = oauth2Flow.getAuthorizationValue(null);
		}
		catch (OAuthProtocolException e1)
		{
			e1.printStackTrace();
		}
		catch (OAuthException e1)
		{
			e1.printStackTrace();
		}
		if (authUrl == null)
		{
			Toast.makeText(this, getString(SyncConstants.errorTitle), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		webView.loadUrl(authUrl);
		webView.setWebViewClient(new OAuthWebViewClient(this));

		// Defaults from the intent are applied only on a fresh start. On recreation the options
		// come from the saved state, which onRestoreInstanceState reads again.
		if (savedInstanceState == null)
		{
			// check if we have defaults

			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				// just in case the defaults bundle is not properly initialized
				options = new Bundle();
			}

			// Options are kept as strings because finishLogin reads them with
			// Boolean.parseBoolean, which yields false for null or anything but a case-insensitive
			// "true".
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(SyncConstants.preemptiveAuthDefault));
			}
			// An "enforce_dtend" entry in the defaults serves as the value of
			// "convergence_workaround" when the latter is missing; otherwise the configured
			// default is used.
			if (!options.containsKey("convergence_workaround"))
			{
				// fall back to the enforce_dtend option
				if (options.containsKey("enforce_dtend"))
				{
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				}
				else
				{
					options.putString("convergence_workaround", getString(SyncConstants.convergenceWorkaroundDefault));
				}
			}
			// Proxy settings are always reset here and are not taken from the defaults bundle.
			// Only a non-empty "http_proxy" extra switches to a custom HTTP proxy, so an empty
			// string acts like no extra.
			options.putString("http_proxy_host", null);
			options.putString("proxy_type", getString(SyncConstants.proxyTypeDefault));
			if (intent.getStringExtra("http_proxy") != null)
			{
				String httpProxy = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(httpProxy))
				{
					options.putString("http_proxy_host", httpProxy);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}

			userName = intent.getStringExtra("username");

		}
		else
		{
			options = savedInstanceState.getBundle("_options");
			if (options == null)
			{
				// just in case the bundle is not properly initialized
				options = new Bundle();
			}
		}

		// The proxy host is read from options, so this must stay after options has been set in
		// either branch above.
		Log2.verbose(TAG, "proxy: " + org.dmfs.carddav.authenticator.AuthenticatorActivity.getProxyHost(this, options));
		ProxySetter.setProxy(this, webView, org.dmfs.carddav.authenticator.AuthenticatorActivity.getProxyHost(this, options));
		webView.setWebViewClient(new OAuthWebViewClient(this));
		webView.loadUrl(authUrl);
		ProxySetter.setProxy(this, webView, org.dmfs.carddav.authenticator.AuthenticatorActivity.getProxyHost(this, options));

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case PROGRESS_DIALOG:
			{
				ProgressDialog rval = new ProgressDialog(this);
				rval.setMessage(getString(SyncConstants.progressMessage));
				rval.setIndeterminate(true);
				// Cancelling the progress dialog is handled by OAuthCancelListener.
				rval.setCancelable(true);
				rval.setOnCancelListener(new OAuthCancelListener(this));
				return rval;
			}
			// These four ids share one alert layout and differ only in the message.
			case NAME_INVALID:
			case UNAUTHORIZED:
			case PASSWORD_INVALID:
			case NO_2FA:
			{
				String msg = null;
				switch (id)
				{
					case NAME_INVALID:
						msg = getString(SyncConstants.nameInvalidMessage);
						break;
					case UNAUTHORIZED:
						msg = getString(SyncConstants.unauthorizedMessage);
						break;
					case PASSWORD_INVALID:
						msg = getString(SyncConstants.passwordInvalidMessage);
						break;
					case NO_2FA:
						msg = getString(SyncConstants.no2faMessage);
						break;
					default:
						break;
				}
				AlertDialog rval = new AlertDialog.Builder(this).setTitle(getString(SyncConstants.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(msg).setPositiveButton(android.R.string.ok, new OAuthDismissListener(this)).create();
				return rval;
			}
			// Without a server certificate, the dialog shows a fixed notice instead of the
			// subject, issuer and fingerprint. "Yes" goes to OAuthRetryListener, "no" to
			// OAuthIgnoreListener.
			case UNTRUSTED_CERTIFICATE:
			{
				String info = "Could not retrieve certificate.";
				X509Certificate c = serverCertificate;
				if (c != null)
				{
					info = "";
					if (c != null)
					{
						info += getString(SyncConstants.certificateSubject) + getCommonName(c.getSubjectX500Principal()) + "\n\n";
						info += getString(SyncConstants.certificateIssuer) + getCommonName(c.getIssuerX500Principal())
								+ "\n\n";
						info += getString(SyncConstants.certificateFingerprint) + getCertificateFingerprint(c);
					}
				}
				AlertDialog rval = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(SyncConstants.untrustedCertificateTitle))
						.setMessage(getString(SyncConstants.untrustedCertificateMessage) + info)
						.setPositiveButton(android.R.string.yes, new OAuthRetryListener(this))
						.setNegativeButton(android.R.string.no, new OAuthIgnoreListener(this)).create();
				return rval;
			}
			default:
				break;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(ResourceIdConstants.resourceId, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MenuItemIds.setupOptions)
		{
			Intent setupOptions = new Intent(this, SetupOptionsActivity.class);
			setupOptions.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(setupOptions, SETUP_OPTIONS);
			return true;
		}
		else if (item.getItemId() == MenuItemIds.about)
		{
			// show about
			InfoDialog about = new InfoDialog(this);
			about.init();
			about.add(HtmlAsset.fromAsset("about.html"));
			about.add(StringResource.fromId(SyncConstants.aboutContent));
			about.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			// just in case the bundle is not properly initialized
			options = new Bundle();
		}
		// These keys must match those written in onSaveInstanceState. A list that was saved as
		// null comes back as null.
		urls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarSummaries = savedInstanceState.getStringArrayList("_descriptions");
		selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		userName = savedInstanceState.getString("_user");
		serverUrl = savedInstanceState.getString("murl");
		calendarResources = savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		authToken = savedInstanceState.getParcelable("authToken");
		authSecret = savedInstanceState.getParcelable("authSecret");
		// The token and secret are given this activity as context again after being read from the
		// bundle; each is null when none was saved.
		if (authToken != null)
		{
			authToken.load(this);
		}
		if (authSecret != null)
		{
			authSecret.load(this);
		}
		pinnedCertificate = CertificateUtils.decode(savedInstanceState.getString("_cert"));
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		out.putBundle("_options", options);
		out.putStringArrayList("_urls", urls);
		out.putStringArrayList("_names", calendarNames);
		out.putIntegerArrayList("_colors", calendarColors);
		out.putStringArrayList("_descriptions", calendarSummaries);
		out.putIntegerArrayList("_selected", selectedKeys);
		out.putString("murl", serverUrl);
		out.putString("_user", userName);
		// The cast requires calendarResources to be an ArrayList or null, otherwise it throws
		// ClassCastException. Its elements must be Parcelable.
		out.putParcelableArrayList("_caldata", (ArrayList) calendarResources);
		out.putBoolean("_update_color_or_names", updateColorOrNames);
		out.putParcelable("authToken", authToken);
		out.putParcelable("authSecret", authSecret);

		// "_cert" is written only when a certificate was pinned, so the key is absent from the
		// bundle otherwise.
		if (pinnedCertificate != null)
		{
			out.putString("_cert", CertificateUtils.encode(pinnedCertificate));
		}
	}
}
