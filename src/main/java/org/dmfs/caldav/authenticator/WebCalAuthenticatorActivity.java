package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.security.KeyChain;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.AnonymousSecret;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.autodiscovery.LookupCallback;
import org.dmfs.android.info.HtmlAsset;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.StringResource;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.carddav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.R;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.PeriodicSyncs;
import org.dmfs.webcal.WebCalResource;

/**
 * Activity to set up a WebCal account. It takes a URL and optional credentials, checks the URL, lets the user choose the calendars and creates the
 * account.
 */
public class WebCalAuthenticatorActivity extends AccountAuthenticatorActivity implements LookupCallback
{
	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * Dialog ids.
	 */
	private static final int PROGRESS_DIALOG = 1;
	/**
	 * These ids must stay distinct, because onCreateDialog tells the dialogs apart by them.
	 */
	private static final int DATA_INVALID = 2;
	private static final int AUTHENTICATION_FAILED = 3;
	private static final int SERVER_ERROR = 4;
	private static final int CERTIFICATE_FAILED = 5;
	private static final int INVALID_URL = 6;

	/**
	 * Request codes of the activities started for a result.
	 */
	private static final int ACCOUNT_ACTIVITY = 1;
	/**
	 * These codes must stay distinct, because onActivityResult tells the results apart by them.
	 */
	private static final int MULTISELECT_ACTIVITY = 2;
	private static final int SETUP_OPTIONS_ACTIVITY = 3;

	/**
	 * The color palette for this authenticator.
	 */
	public static final int[] colorPalette = { 0xffc00000, 0xff00c000, 0xff0000c0, 0xffc0c000, 0xff00c0c0, 0xffc000c0, 0xff804000, 0xff008040, 0xff400080,
		0xff800040, 0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080, 0xffff0000, 0xff00ff00, 0xff0000ff,
		0xffff8000, 0xff80ff00, 0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };
	/**
	 * Flag to indicate if SSL client certificate functionality has to be skipped on this Android version.
	 */
	public static final boolean skipSslOptions = Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16;

	private static final Pattern leadingZeroIpPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

	private static final Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

	/**
	 * The account manager
	 * 
	 */
	private AccountManager accountManager;

	/**
	 * Flag that indicates if a new account is being created.
	 */
	boolean isNewAccount;

	// EditTexts for text editing, CheckBox for SSL flag
	EditText urlField;
	CheckBox sslCheckBox;
	private EditText usernameField;
	private PasswordEdit passwordField;

	// connection options
	Bundle options;

	// settings
	/**
	 * The name of this account.
	 */
	private String accountName;

	/**
	 * The user name.
	 */
	private String userName;

	/**
	 * The account password.
	 */
	private String password;

	/**
	 * The URL for this activity. Retrieved by startup intent.
	 */
	String url;

	/**
	 * The thread to check if credentials and URLs are valid.
	 */
	Thread checkThread = null;

	/**
	 * This handler is acting as scheduler....
	 */
	Handler handler = new Handler();

	boolean verified = false;

	/**
	 * Flag for calendars if they read only or read-write
	 */
	private boolean readOnly = false;

	/**
	 * Whether the user left the calendar names and colors unchanged.
	 */
	private boolean updateColorOrNames = true;

	/**
	 * Custom certificate, if checked and non-empty
	 */
	X509Certificate customCertificate = null;

	/**
	 * The server certificate shown in the certificate dialog.
	 */
	X509Certificate serverCertificate;

	/**
	 * Certificate alias to use for client certificate authentication.
	 */
	String alias;

	/**
	 * Whether to disable hostname verification.
	 */
	boolean noHostnameVerification = false;

	/**
	 * Whether the last host lookup failed; the next edit of the URL is checked again sooner.
	 */
	boolean hasUrlError = false;

	/**
	 * The authentication secret.
	 */
	StoredSecret secret;

	/**
	 * The "get from keychain" button.
	 */
	Button certAliasButton;

	/**
	 * The delete certificate ImageButton.
	 */
	ImageButton clearCertButton;

	/**
	 * The discovered calendar resource.
	 */
	AbstractCalendarResource calendarResource;

	/**
	 * Authentication token type.
	 */
	Uri authTokenType;

	/**
	 * Authentication Token
	 */
	private AuthToken authToken;

	/**
	 * Store the URLs of the discovered calendars.
	 */
	ArrayList calendarUrls = new ArrayList();
	/**
	 * Store the names of the discovered calendars.
	 */
	ArrayList calendarNames = new ArrayList();
	/**
	 * Store the colors of the discovered calendars.
	 */
	ArrayList calendarColors = new ArrayList();
	/**
	 * Store the descriptions of the discovered calendars
	 */
	ArrayList calendarDescriptions = new ArrayList();
	/**
	 * Store the keys of the selected calendars.
	 */
	ArrayList selectedKeys = new ArrayList();

	/**
	 * Text view showing an error message.
	 */
	private TextView errorView;

	/**
	 * Error message to display
	 */
	private String lastError = null;

	/**
	 * Handles a failed authentication. An existing account and a new account both get the error.
	 */
	static void handleUnauthorized(WebCalAuthenticatorActivity activity)
	{
		// Exceptions from the dialog calls are dropped, so this never throws to its caller. The
		// rejected secret is not stored.
		try
		{
			activity.removeDialog(PROGRESS_DIALOG);
			Log2.info(TAG, "unauthorized");
			activity.showDialog(AUTHENTICATION_FAILED);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replaces the progress dialog by the certificate dialog.
	 */
	static void showCertificateDialog(WebCalAuthenticatorActivity activity)
	{
		activity.removeDialog(PROGRESS_DIALOG);
		// showDialog reuses a dialog already created for the same id. Removing it first makes
		// onCreateDialog rebuild the message with the current serverCertificate.
		activity.removeDialog(CERTIFICATE_FAILED);
		activity.showDialog(CERTIFICATE_FAILED);
	}

	/**
	 * Calculates an X509 certificate's SHA1 fingerprint.
	 * 
	 * @param certificate
	 *            The certificate that should be used for the fingerpint.
	 * @return A String representing the fingerprint.
	 */
	private static String getFingerprint(X509Certificate certificate)
	{
		String fingerprint = "";
		try
		{
			// SHA1 yields a 20-byte digest, written as hex with ":" between the parts. Any failure
			// leaves the empty string.
			fingerprint = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
		}
		return fingerprint;
	}

	/**
	 * Collect the CNs from a certificate subject.
	 * 
	 * @param subject
	 *            The certificate subject.
	 * 
	 * @return the subject's CN or an empty String if there's none.
	 */
	private static String getCommonName(X500Principal subject)
	{
		String[] parts = subject.getName().split(",");
		String container = "";
		for (String part : parts)
		{
			// Only these three spellings of the CN key are matched. A subject without one yields
			// an empty string.
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				// Several CN values are concatenated without a separator. For example, "CN=a,CN=b"
				// gives "ab".
				container += part.substring(3);
			}
		}
		return container;
	}

	/**
	 * Returns whether calendar sync is enabled for new accounts.
	 */
	public static boolean readSyncEnabledFlag(Context context)
	{
		return Boolean.parseBoolean(context.getString(R.string.sync_enabled));
	}

	public static boolean usesLegacyStorage()
	{
		return false;
	}

	/**
	 * Check if account exists.
	 * 
	 * @param accountName
	 *            The account Name.
	 * @param type
	 *            The account type.
	 * @return true if exists, false if not.
	 */
	private boolean accountExists(String accountName, String type)
	{
		boolean has_account = false;
		final Account[] accts = accountManager.getAccountsByType(type);
		for (final Account acct : accts)
		{
			// Names are compared exactly and case-sensitively, and only among accounts of the
			// given type.
			if (acct.name.equals(accountName))
			{
				has_account = true;
				break;
			}
		}
		return (has_account);
	}

	/**
	 * Save the account, set the user data and sync options and create the selected calendars.
	 */
	final void finishLogin()
	{
		Log2.info(TAG, "finishLogin()");

		// start sync enabled
		boolean syncEnabled = readSyncEnabledFlag(this);

		// get the account
		final Account acct = new Account(accountName, getString(R.string.account_type));
		Log2.info(TAG, "account created");
		// check if account already exists
		boolean hasAccount = accountExists(accountName, getString(R.string.account_type));

		// Account data, the password and the sync flags are written when no account with this
		// name and type exists yet, or when an existing account is being updated. Otherwise only
		// calendars are created and the resource is saved.
		if (!hasAccount || !isNewAccount)
		{
			fillSyncOptions(acct, syncEnabled);
		}

		// create calendars, must be done after setting the sync flag
		CalendarStore calendarContract = new CalendarStore(this, accountName, getString(R.string.account_type));

		// create the calendar list
		for (int n = 0; n < calendarNames.size(); n++)
		{
			// if sync is enabled, calendars are created
			String calendarUrl = ((String) calendarUrls.get(n)).replaceFirst("http", "webcal");
			if (syncEnabled)
			{
				// The calendar's position in the lists is its key. A calendar is created selected
				// only if the multiselect result listed its index. calendarUrls, calendarNames and
				// calendarColors must have the same length and order. A feed is read-only, as the CalDAV setup stores it.
				calendarContract.insertCalendar((String) calendarNames.get(n), calendarUrl, (Integer) calendarColors.get(n),
					selectedKeys.contains(n), true);
			}
		}

		if (syncEnabled)
		{
			calendarContract.flushBatches();
		}

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
		// The result must be set before finish() so the account manager and the caller receive the
		// new account name and type.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		// R.string.default_sync_interval must hold a number that Long parses. Anything else throws here,
		// after the result has already been set.
		PeriodicSyncs.addPeriodicSyncs(acct, Long.valueOf(getString(R.string.default_sync_interval)).longValue(), new Bundle());

		((WebCalResource) calendarResource).setAccount(acct);
		((WebCalResource) calendarResource).save(this);

		Log2.info(TAG, "finish");
		// if on new added account
		if (!hasAccount)
		{
			Toast.makeText(this, getString(R.string.account_created), Toast.LENGTH_LONG).show();
			// Next steps are shown only for a newly added account.
			NextStepsActivity.start(this, getString(R.string.next_steps_title),
				getString(R.string.next_steps_message, getString(R.string.app_name), AuthenticatorActivity.describeProviders(this, acct)), acct);
		}

		finish();
	}

	/**
	 * Adds a new account with its user data, then sets the password and the sync flags.
	 */
	private void fillSyncOptions(final Account acct, boolean syncEnabled)
	{
		// fill in data view
		if (isNewAccount)
		{
			Bundle bundle = new Bundle();
			// Requires at least one discovered calendar, because the first calendar URL becomes
			// the account URL.
			bundle.putString("URL", ((String) calendarUrls.get(0)).replaceFirst("http", "webcal"));
			bundle.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			bundle.putString("HOST", ((String) calendarUrls.get(0)).replaceFirst("http", "webcal"));

			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				bundle.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				bundle.putString("enforce_dtend", "true");
			}
			bundle.putString("USER", userName);
			bundle.putString("VERSION", "1");
			bundle.putString("RO", Boolean.toString(readOnly));
			if (customCertificate != null)
			{
				bundle.putString("CERT", CertificateUtils.encode(customCertificate));
			}
			bundle.putString("USER", userName);
			bundle.putString("PERIODICSYNC", "true");
			bundle.putString("long_term_sync", "true");
			bundle.putString("SYNCINTERVAL", getString(R.string.default_sync_interval));
			bundle.putString("long_term_sync_interval", getString(R.string.default_long_term_sync_interval));
			bundle.putString("SYNCRANGEPAST", getString(R.string.default_sync_range_past));
			bundle.putString("SYNCRANGEFUTURE", getString(R.string.default_sync_range_future));
			bundle.putString("long_term_sync_range_past", getString(R.string.default_long_term_sync_range_past));
			bundle.putString("long_term_sync_range_future", getString(R.string.default_long_term_sync_range_future));
			bundle.putString("sync_attendees", getString(R.string.sync_attendees));
			bundle.putString("authtoken_type", authTokenType.toString());
			Log2.info(TAG, "add account ");
			// The bundle passed here is written again by the setUserData calls below, and the
			// later values win. HOST ends up as the entered url, long_term_sync as "false",
			// SYNCINTERVAL as the parsed sync_interval and sync_attendees as "false".
			accountManager.addAccountExplicitly(acct, secret.toString(), bundle);
			// the user data is also set explicitly
			accountManager.setUserData(acct, "URL", ((String) calendarUrls.get(0)).replaceFirst("http", "webcal"));
			accountManager.setUserData(acct, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0"
				: "");
			accountManager.setUserData(acct, "HOST", url);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(acct, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(acct, "enforce_dtend", "true");
			}
			accountManager.setUserData(acct, "USER", userName);
			accountManager.setUserData(acct, "VERSION", "1");
			accountManager.setUserData(acct, "RO", Boolean.toString(readOnly));
			if (customCertificate != null)
			{
				String ccert = CertificateUtils.encode(customCertificate);
				accountManager.setUserData(acct, "CERT", ccert);
			}

			accountManager.setUserData(acct, "USER", userName);
			accountManager.setUserData(acct, "PERIODICSYNC", "true");
			// long term sync is disabled by default
			accountManager.setUserData(acct, "long_term_sync", "false");
			accountManager.setUserData(acct, "SYNCINTERVAL",
				Long.toString(Long.valueOf(getString(R.string.default_sync_interval)).longValue()));
			accountManager.setUserData(acct, "long_term_sync_interval", getString(R.string.default_long_term_sync_interval));
			accountManager.setUserData(acct, "SYNCRANGEPAST", getString(R.string.default_sync_range_past));
			accountManager.setUserData(acct, "SYNCRANGEFUTURE", getString(R.string.default_sync_range_future));
			accountManager.setUserData(acct, "long_term_sync_range_past", getString(R.string.default_long_term_sync_range_past));
			accountManager.setUserData(acct, "long_term_sync_range_future", getString(R.string.default_long_term_sync_range_future));
			accountManager.setUserData(acct, "authtoken_type", authTokenType.toString());
			accountManager.setUserData(acct, "sync_color_and_name", "true");
			accountManager.setUserData(acct, "sync_attendees", "false");
			accountManager.setUserData(acct, "no_hostname_verification", Boolean.toString(noHostnameVerification));
		}

		accountManager.setPassword(acct, secret.toString());
		// Automatic calendar sync follows the sync_enabled resource flag.
		ContentResolver.setSyncAutomatically(acct, "com.android.calendar", syncEnabled);
		// An isSyncable value of -1 leaves the sync state unknown, rather than 0 (not syncable).
		// With sync disabled, the calendar authority is left in that state.
		ContentResolver.setIsSyncable(acct, "com.android.calendar", syncEnabled ? 1 : -1);
		// disable the task provider
		ContentResolver.setSyncAutomatically(acct, "org.dmfs.tasks", false);
		// Task sync is always switched off for this account type, whether or not calendar sync is
		// enabled.
		ContentResolver.setIsSyncable(acct, "org.dmfs.tasks", 0);
		Log2.info(TAG, "set sync auto");
	}

	/**
	 * Choose calendars from list and store selection in selectedKeys.
	 */
	final void chooseCalendars()
	{
		removeDialog(PROGRESS_DIALOG);
		Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
		intent.putExtra("title", getString(R.string.select_calendars));
		intent.putExtra("back", getString(R.string.back));
		intent.putExtra("next", Boolean.parseBoolean(getString(R.string.has_next_steps)) ? getString(R.string.next) : getString(R.string.finish));
		intent.putExtra("multiselect", true);
		intent.putExtra("allowmodify", true);
		intent.putExtra("editcolor", true);
		intent.putExtra("showsummary", true);
		intent.putExtra("showcolors", true);
		// At least one calendar must stay selected.
		intent.putExtra("minsel", 1);
		intent.putExtra("select_all", Boolean.parseBoolean(getString(R.string.select_all_calendars)));
		intent.putStringArrayListExtra("names", calendarNames);
		intent.putIntegerArrayListExtra("keys", selectedKeys);
		intent.putIntegerArrayListExtra("colors", calendarColors);
		intent.putStringArrayListExtra("summaries", calendarDescriptions);

		startActivityForResult(intent, MULTISELECT_ACTIVITY);
	}

	/**
	 * Writes the device model and Android version to the setup log.
	 */
	static void logDeviceInfo()
	{
		Log2.info(TAG, "device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + "), Android " + Build.VERSION.RELEASE + " (API "
			+ Build.VERSION.SDK_INT + ")");
	}


	/**
	 * Writes the package name and version of this app to the setup log.
	 */
	static void logAppInfo(Context context)
	{
		try
		{
			android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Log2.info(TAG, "app: " + info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			Log2.info(TAG, "app: " + context.getPackageName());
		}
	}


	static void disableHostnameVerification(WebCalAuthenticatorActivity activity)
	{
		activity.noHostnameVerification = true;
	}

	/**
	 * Replaces the progress dialog by the server error dialog.
	 */
	static void showServerError(WebCalAuthenticatorActivity activity)
	{
		activity.removeDialog(PROGRESS_DIALOG);
		activity.showDialog(SERVER_ERROR);
	}

	/**
	 * Replaces the progress dialog by the data invalid dialog.
	 */
	static void showDataInvalid(WebCalAuthenticatorActivity activity)
	{
		// Any exception from the dialog calls is dropped.
		try
		{
			activity.removeDialog(PROGRESS_DIALOG);
			activity.showDialog(DATA_INVALID);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the URL entered by the user with a scheme added if missing, an empty String if nothing was entered or <code>null</code> if the input is not a
	 * valid URL.
	 * 
	 * @return
	 */
	public final String getUrl()
	{
		// An empty result means nothing was entered, and null means the text is not a URL. Callers
		// must tell the two apart, because onOkClick treats only null as invalid.
		String urlText = urlField.getText().toString().trim();
		if (urlText.length() == 0)
		{
			urlText = "";
		}
		else if (urlText.matches("((http|webcal)(s?)://)?([a-zA-Z0-9-]+)((\\.[a-zA-Z0-9-]+)+)?(:\\d+)?(/.*)?"))
		{
			try
			{
				// Prefix the URL with "https://" or "http://" if no scheme is specified.
				if (!urlText.startsWith("http://") && !urlText.startsWith("https://") && !urlText.startsWith("webcal://") && !urlText.startsWith("webcals://"))
				{
					urlText = (sslCheckBox.isChecked() ? "https://" : "http://") + urlText;
				}

				// Check if the host is valid.
				URI uri = URI.create(urlText);
				String host = uri.getHost();
				// URI gives no host for some inputs, for example addresses with zero-padded parts.
				// Those are retried through leadingZeroIpPattern.
				if (host == null)
				{
					// strip leading 0 characters from the parts of an IP address and try again
					Matcher matcher = leadingZeroIpPattern.matcher(urlText);
					if (matcher.find())
					{
						// Only the first match is rewritten. Group 1 keeps a "://" prefix, and
						// groups 3 to 6 keep the digits without their leading zeros.
						urlText = matcher.replaceFirst("$1$3$4$5$6");
						Log2.verbose(TAG, "fixed URL: " + urlText);
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				// encode URL text and hope for the best
				urlText = Uri.encode(urlText, ":/.%");
			}
		}
		else
		{
			urlText = null;
		}
		return urlText;
	}

	/**
	 * Starts a thread that checks the given URL.
	 */
	public final void startUrlCheck(String url)
	{
		checkThread = new WebCalDiscoveryThread(this, url);
		checkThread.start();
	}

	/**
	 * Update the UI depending on the result of the host lookup.
	 * 
	 * @param host
	 *            The hostname that was looked up.
	 * @param address
	 *            the address that was found or <code>null</code> if there was no address for the given host.
	 */
	@Override
	public final void onHostResolved(final String host, InetAddress address)
	{
		final String urlS = getUrl();
		// Only a lookup for the host of the URL currently entered changes the error view. Results
		// for hosts from earlier text are ignored.
		if ((address == null && !TextUtils.isEmpty(urlS) && host.equals(Uri.parse(urlS).getHost())))
		{
			showError(getString(R.string.host_not_found));
		}
		else if (!TextUtils.isEmpty(urlS) && host.equals(Uri.parse(urlS).getHost()))
		{
			clearError();
		}
	}

	/**
	 * OnClick method for the authentication CheckBox. Shows the credential fields if the box is checked.
	 */
	public void authenticateClick(View v)
	{
		boolean isChecked = ((CheckBox) v).isChecked();
		boolean isSSLChecked = sslCheckBox.isChecked();
		((CheckBox) findViewById(R.id.keep_password)).setEnabled(!isChecked);
		usernameField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		passwordField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		findViewById(R.id.username_label).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		findViewById(R.id.password_label).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		// Client certificate controls are shown only when authentication and SSL are both checked
		// and the platform supports them.
		certAliasButton.setVisibility(isChecked && isSSLChecked && !skipSslOptions ? View.VISIBLE : View.GONE);
		findViewById(R.id.client_cert_label).setVisibility(isChecked && isSSLChecked && !skipSslOptions ? View.VISIBLE : View.GONE);
		findViewById(R.id.clear_client_cert).setVisibility(isChecked && isSSLChecked && !skipSslOptions ? View.VISIBLE : View.GONE);
	}

	/**
	 * Show error in TextView and ungrey it.
	 * 
	 * @param errorMessage
	 *            The error message to show.
	 */
	public final void showError(String errorMessage)
	{
		errorView.setText(errorMessage);
		errorView.setVisibility(TextView.VISIBLE);
	}

	/**
	 * Clear the error.
	 */
	public final void clearError()
	{
		errorView.setVisibility(TextView.INVISIBLE);
	}

	/**
	 * On-Click handler that switches between ordinary and secure URLs.
	 * 
	 * @param view
	 *            The View that's being clicked.
	 */
	public void clickUseSsl(View view)
	{
		String url = urlField.getText().toString().trim();
		boolean isSSL = sslCheckBox.isChecked();
		// Only a scheme that is already typed is switched. A URL without a scheme gets one from
		// the checkbox in getUrl.
		if (url.startsWith("http:") && isSSL)
		{
			urlField.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !isSSL)
		{
			urlField.setText(url.replaceFirst("https:", "http:"));
		}
		else if (url.startsWith("webcal:") && isSSL)
		{
			urlField.setText(url.replaceFirst("webcal:", "webcals:"));
		}
		else if (url.startsWith("webcals:") && !isSSL)
		{
			urlField.setText(url.replaceFirst("webcals:", "webcal:"));
		}
		// Applies the same visibility rule as authenticateClick, because it depends on both
		// checkboxes.
		boolean isChecked = ((CheckBox) findViewById(R.id.authenticate)).isChecked();
		certAliasButton.setVisibility(isChecked && isSSL && !skipSslOptions ? View.VISIBLE : View.GONE);
		findViewById(R.id.client_cert_label).setVisibility(isChecked && isSSL && !skipSslOptions ? View.VISIBLE : View.GONE);
		findViewById(R.id.clear_client_cert).setVisibility(isChecked && isSSL && !skipSslOptions ? View.VISIBLE : View.GONE);
	}


	/**
	 * Handle return of the activities to choose an account name, calendars or setup options.
	 * 
	 * @param requestCode
	 *            The request Code.
	 * @param resultCode
	 *            the result Code.
	 * @param data
	 *            The Intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACCOUNT_ACTIVITY:
				if (resultCode == RESULT_OK)
				{
					accountName = data.getStringExtra("aname");
					// Once readOnly is true it stays true. Otherwise it takes the "rw" extra,
					// which defaults to true when missing.
					readOnly = readOnly || data.getBooleanExtra("rw", true);
					finishLogin();
				}
				else
				{
					// Cancelling the account name screen returns to calendar selection instead of
					// ending the setup.
					chooseCalendars();
				}
				break;
			case MULTISELECT_ACTIVITY:
				if (resultCode == RESULT_OK)
				{
					calendarNames = data.getStringArrayListExtra("names");
					selectedKeys = data.getIntegerArrayListExtra("keys");
					calendarColors = data.getIntegerArrayListExtra("colors");
					// The multiselect activity reports whether the user edited a color or name.
					// This flag is the inverse of that report.
					updateColorOrNames = !data.getBooleanExtra("changed_color_or_name", false);
					showDialog(PROGRESS_DIALOG);
					removeDialog(PROGRESS_DIALOG);
					Log2.info(TAG, "login succeded");
					URI uri = URI.create(url);
					if (TextUtils.isEmpty(accountName))
					{
						// userName must not be null here; it is set from the intent or from the
						// username field.
						if (!userName.contains("@"))
						{
							if (!TextUtils.isEmpty(getString(R.string.default_domain)))
							{
								accountName = userName + "@" + getString(R.string.default_domain);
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
					CheckBox keepPassword = (CheckBox) findViewById(R.id.keep_password);
					// request an account name unless the box is enabled and unchecked

					if (keepPassword.isChecked() || !keepPassword.isEnabled())
					{
						Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
						intent.putExtra("aname", accountName);
						intent.putExtra("atype", getString(R.string.account_type));
						intent.putExtra("rw", true);
						intent.putExtra("romessage", false);
						startActivityForResult(intent, ACCOUNT_ACTIVITY);
					}
					else
					{
						// With the keep password box enabled and unchecked, the fixed local
						// account name is used and the account is created without asking.
						accountName = getString(R.string.local_account_name);
						finishLogin();
					}
				}
				break;
			case SETUP_OPTIONS_ACTIVITY:
				if (resultCode == RESULT_OK)
				{
					// A cancelled options screen keeps the previous options.
					options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
				}

		}
	}

	/**
	 * Set up the activity.
	 * 
	 * @param savedInstanceState
	 *            The saved InstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		if (url == null)
		{
			url = intent.getDataString();
		}
		accountName = intent.getStringExtra("accountname");
		this.isNewAccount = accountName == null;
		authTokenType = Uri.parse("anonymous:");
		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String providerName = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				setTitle(getString(R.string.setup_title, providerName));
			}
		}
		else
		{
			setTitle(getString(R.string.setup_title, "WebCal"));
		}
		setContentView(R.layout.authenticator);
		errorView = (TextView) findViewById(R.id.error_message);
		urlField = (EditText) findViewById(R.id.url);
		sslCheckBox = (CheckBox) findViewById(R.id.use_ssl);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (PasswordEdit) findViewById(R.id.password);
		// set about
		TextView aboutTextView = (TextView) findViewById(R.id.about);
		if (aboutTextView != null)
		{
			aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
			aboutTextView.setText(Html.fromHtml(getString(R.string.about_html)));
		}

		((TextView) findViewById(R.id.hint)).setText(getString(R.string.setup_hint));

		// hide the URL fields if a provider passed the URL and asked to hide it
		if (!TextUtils.isEmpty(url) && defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name"))
			&& Boolean.parseBoolean(defaults.getString("hide_url")))
		{
			urlField.setVisibility(View.GONE);
			findViewById(R.id.url_label).setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			findViewById(R.id.about).setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			((Button) findViewById(R.id.pick_client_cert)).setVisibility(View.GONE);
			findViewById(R.id.clear_client_cert).setVisibility(View.GONE);
			findViewById(R.id.client_cert_label).setVisibility(View.GONE);

			// check if sign-up link is present...
			TextView signUpView = (TextView) findViewById(R.id.sign_up);
			// The sign-up link is shown only together with the hidden URL fields of a named
			// provider.
			String signUpLink = intent.getStringExtra("sign_up_link");
			if (signUpView != null && !TextUtils.isEmpty(signUpLink))
			{
				signUpView.setMovementMethod(LinkMovementMethod.getInstance());
				signUpView.setText(Html.fromHtml(getString(R.string.sign_up_text, defaults.getString("provider_name"),
					signUpLink)));
				signUpView.setVisibility(View.VISIBLE);
			}
		}

		// Fields are filled from the intent only on a fresh start. After recreation,
		// onRestoreInstanceState restores the state instead.
		if (savedInstanceState == null)
		{
			if (!TextUtils.isEmpty(url))
			{
				Uri test = Uri.parse(this.url);
				// The URL from the intent must have a scheme, because getScheme() is called on it
				// without a null check.
				sslCheckBox.setChecked(test.getScheme().startsWith("https") || test.getScheme().startsWith("webcals"));
				if (!TextUtils.isEmpty(test.getSchemeSpecificPart()))
				{
					urlField.setText(test.getScheme() + ":" + test.getSchemeSpecificPart());
				}
				// For an existing account, the URL and the SSL flag cannot be edited.
				if (!this.isNewAccount)
				{
					urlField.setEnabled(false);
					sslCheckBox.setEnabled(false);
				}
			}
			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				options = new Bundle();
			}
			// set options for user agent and preemtive auth
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(R.string.preemptive_auth_default));
			}
			if (!options.containsKey("paranoid_tls"))
			{
				options.putString("paranoid_tls", "false");
			}

			if (!options.containsKey("convergence_workaround"))
			{
				// A supplied "enforce_dtend" value takes precedence over the resource default for
				// the convergence workaround.
				if (options.containsKey("enforce_dtend"))
				{
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				}
				else
				{
					options.putString("convergence_workaround", getString(R.string.convergence_workaround_default));
				}
			}
			userName = intent.getStringExtra("username");
			password = intent.getStringExtra("password");
			if (userName != null)
			{
				usernameField.setText(userName);
				if (!TextUtils.isEmpty(url))
				{
					passwordField.requestFocus();
					if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")))
					{
						usernameField.setEnabled(false);
					}
				}
			}
			if (password != null)
			{
				passwordField.setPassword(password);
			}
		}
		// The error view is GONE only when a provider hid the URL. In that case no host lookup is
		// scheduled and no URL watcher is attached.
		if (errorView.getVisibility() != View.GONE)
		{
			// The handler itself is the token, so the lookup can be removed from the queue by that
			// token. It runs about 100 ms after startup.
			handler.postAtTime(hostLookupRunnable, handler, SystemClock.uptimeMillis() + 100);
			urlField.addTextChangedListener(new UrlTextWatcher(this));
		}
		if (skipSslOptions)
		{
			certAliasButton = ((Button) findViewById(R.id.pick_client_cert));
			certAliasButton.setVisibility(View.GONE);
			findViewById(R.id.clear_client_cert).setVisibility(View.GONE);
			findViewById(R.id.client_cert_label).setVisibility(View.GONE);
		}
		else
		{
			certAliasButton = (Button) findViewById(R.id.pick_client_cert);
			// alias is null on first creation here, so the picker label and a disabled clear
			// button are shown.
			certAliasButton.setText(TextUtils.isEmpty(alias) ? getString(R.string.pick_client_certificate) : alias);
			clearCertButton = (ImageButton) findViewById(R.id.clear_client_cert);
			clearCertButton.setEnabled(!TextUtils.isEmpty(alias));
			clearCertButton.setOnClickListener(new ClearCertificateClickListener(this));
		}
	}

	/**
	 * Runnable that looks up the host of the entered URL.
	 * 
	 */
	final Runnable hostLookupRunnable = new HostLookupRunnable(this);

	/**
	 * Create the dialogs. This is called by Android.
	 * <ul>
	 * <li>PROGRESS_DIALOG: shows the connecting status, can be cancelled.</li>
	 * <li>DATA_INVALID, AUTHENTICATION_FAILED, SERVER_ERROR, INVALID_URL: error messages.</li>
	 * <li>CERTIFICATE_FAILED: shows the server certificate and asks whether to go on.</li>
	 * </ul>
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;
		Dialog df = null;
		switch (id)
		{
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				df = progressDialog;
				progressDialog.setMessage(getString(R.string.connecting));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog is handled by DiscoveryCancelListener.
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DiscoveryCancelListener(this));
				break;

			case CERTIFICATE_FAILED:
			{
				String details = "Could not retrieve certificate.";
				// Without a server certificate, the dialog shows a fixed text instead of the
				// subject, issuer and fingerprint.
				if (serverCertificate != null)
				{
					X509Certificate certificate = serverCertificate;
					details = getString(R.string.certificate_subject) + getCommonName(certificate.getSubjectX500Principal()) + "\n\n"
						+ getString(R.string.certificate_issuer) + getCommonName(certificate.getIssuerX500Principal()) + "\n\n"
						+ getString(R.string.certificate_fingerprint) + getFingerprint(certificate);
				}
				// Yes retries the check and no dismisses the dialog, through the listeners given.
				builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.certificate_title))
					.setMessage(getString(R.string.certificate_message) + details)
					.setPositiveButton(android.R.string.yes, new CertificateRetryClickListener(this))
					.setNegativeButton(android.R.string.no, new NoOpCancelClickListener(this));
				df = builder.create();
				break;
			}
			case DATA_INVALID:
			case AUTHENTICATION_FAILED:
			case SERVER_ERROR:
			case INVALID_URL:
				builder = new AlertDialog.Builder(this).setTitle(getString(R.string.error_title)).setIcon(android.R.drawable.ic_dialog_alert);
				String message = null;
				switch (id)
				{
					case DATA_INVALID:
						message = getString(R.string.data_invalid);
						break;

					case INVALID_URL:
						message = getString(R.string.invalid_url);
						break;

					case AUTHENTICATION_FAILED:
						message = getString(R.string.authentication_failed);
						break;

					case SERVER_ERROR:
						message = getString(R.string.server_error);
						break;
				}
				// All four error ids share one dialog layout and differ only in the message.
				df = builder.setMessage(message).setPositiveButton(android.R.string.ok, new NoOpWebCalClickListener(this))
					.setNeutralButton(R.string.send_log, new SendLogClickListener(this)).create();
				break;
		}
		return df;
	}

	/**
	 * Create the options menu.
	 * 
	 * @param menu
	 *            The menu of the option dialog.
	 * @return true if successful.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.authenticator_options, menu);
		return true;
	}

	/**
	 * Starts the lookup if a valid URL is entered and show the progress dialog. Is called if the OK button below the input window is pressed.
	 * 
	 * @param view
	 *            The view that invoked the click.
	 */
	public void onOkClick(View view)
	{
		if (isNewAccount)
		{
			// For a new account, the URL and user name are read again from the fields on every
			// press. For an existing account, they keep the values from the intent or the restored
			// state.
			accountName = null;
			String url = getUrl();
			// An empty field gives "" rather than null, so it passes this check.
			if (url == null)
			{
				Log2.verbose(TAG, "invalid url: " + url);
				showDialog(INVALID_URL);
				return;
			}
			this.url = url;
			userName = usernameField.getText().toString().trim();
		}
		password = passwordField.getPassword();
		// The progress dialog stays open until a result callback removes it.
		showDialog(PROGRESS_DIALOG);

		boolean isChecked = ((CheckBox) findViewById(R.id.authenticate)).isChecked();
		if (isChecked)
		{
			// The && binds tighter than ||, so a chosen client certificate alias alone selects the
			// client certificate secret. Without an alias, both the user name and the password
			// must be non-empty; otherwise an anonymous secret is used even though authentication
			// is checked.
			if (alias != null || !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))
			{
				authTokenType = Uri.parse("clientcert:");
				secret = new ClientCertSecret(this, userName, password, alias, null);
			}
			else
			{
				authTokenType = Uri.parse("anonymous:");
				secret = new AnonymousSecret(this);
			}
		}
		else
		{
			authTokenType = Uri.parse("anonymous:");
			secret = new AnonymousSecret(this);
		}
		startUrlCheck(this.url);
	}

	/**
	 * Handle option selections.
	 * 
	 * @param item
	 *            The item that was selected.
	 * @return true if successful, false if not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_options)
		{
			Intent intent = new Intent(this, SetupOptionsActivity.class);
			// The current options are passed in and replaced only when the options screen returns
			// OK.
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent, SETUP_OPTIONS_ACTIVITY);
		}
		else if (item.getItemId() == R.id.menu_about)
		{
			InfoDialog infoScreen = new InfoDialog(this);
			infoScreen.init();
			infoScreen.add(HtmlAsset.fromAsset("about.html"));
			infoScreen.add(StringResource.fromId(R.string.about_title));
			infoScreen.show();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@SuppressLint("NewApi")
	public void onPickClientCert(View view)
	{
		String url = getUrl();
		String host = null;
		int port = -1;
		// The previous alias is cleared before the picker opens. It stays null unless the callback
		// sets a new one.
		alias = null;
		if (url != null)
		{
			Uri uri = Uri.parse(url);
			host = uri.getHost();
			// Uri returns -1 when the URL has no explicit port.
			port = uri.getPort();
		}

		// Only RSA and DSA keys are offered. Host and port are hints for the picker and are null
		// and -1 when the URL is not valid.
		KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasSelectedCallback(this), new String[] { "RSA", "DSA" }, /* key type */
			null, /* issuers */
			host, /* host */
			port, /* port */
			null); /* alias */
	}

	/**
	 * Restore retained data after orientation change. This restores calendar lists, options, user name and password.
	 * 
	 * @param savedInstanceState
	 *            The savedInstanceState.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The keys must match those written in onSaveInstanceState.
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}
		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarDescriptions = savedInstanceState.getStringArrayList("_descriptions");
		selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		userName = savedInstanceState.getString("_user");
		password = savedInstanceState.getString("_pass");
		this.url = savedInstanceState.getString("murl");
		calendarResource = (AbstractCalendarResource) savedInstanceState.getParcelable("_caldata");
		updateColorOrNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		this.alias = savedInstanceState.getString("_alias");
		this.accountName = savedInstanceState.getString("_accountname");
		authTokenType = savedInstanceState.getParcelable("_authtokentype");
		authToken = savedInstanceState.getParcelable("_authtoken");
		this.noHostnameVerification = savedInstanceState.getBoolean("_noHostVerification");
		if (authToken != null)
		{
			// Parceled secrets and tokens carry no Context, so it is attached again here.
			authToken.load(this);
		}
		secret = savedInstanceState.getParcelable("_secret");
		if (secret != null)
		{
			secret.load(this);
		}
		// "_cert" is written only when a custom certificate exists, so decode receives null
		// otherwise.
		customCertificate = CertificateUtils.decode(savedInstanceState.getString("_cert"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBundle("_options", options);
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColors);
		outState.putStringArrayList("_descriptions", calendarDescriptions);
		outState.putIntegerArrayList("_selected", selectedKeys);
		outState.putString("murl", this.url);
		outState.putString("_user", userName);
		outState.putString("_pass", password);
		outState.putParcelable("_caldata", calendarResource);
		outState.putBoolean("_update_color_or_names", this.updateColorOrNames);
		outState.putBoolean("_noHostVerification", noHostnameVerification);
		outState.putString("_alias", alias);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_authtokentype", authTokenType);
		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);
		// The certificate is stored as a string because X509Certificate is not a Parcelable.
		if (customCertificate != null)
		{
			outState.putString("_cert", CertificateUtils.encode(customCertificate));
		}
	}
}
