package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.security.KeyChain;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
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

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpHost;
import org.dmfs.android.authenticator.AccountTypeUtils;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.info.HtmlAsset;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.StringResource;
import org.dmfs.android.autodiscovery.LookupCallback;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.MenuIds;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.ProxySettings;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.sync.PeriodicSyncs;
import org.dmfs.sync.SyncAuthorities;
import org.dmfs.security.CertificateUtils;
import org.dmfs.util.Strings;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements LookupCallback
{
	private static final String TAG = "org.dmfs.carddav.authenticator.AuthenticatorActivity";

	Thread workerThread = null;

	/**
	 * Handler for the UI thread.
	 */
	Handler handler = new Handler( );

	/**
	 * views
	 */
	TextView messageView;
	EditText urlField;
	CheckBox sslCheckBox;
	EditText usernameField;
	private PasswordEdit passwordField;

	/**
	 * The Account name.
	 */
	String accountName;

	/**
	 * an editable URL.
	 */
	String url;

	/**
	 * the username
	 */
	String userName;

	/**
	 * the user's password
	 */
	String password;

	/**
	 * The authtoken to set later
	 */
	private AuthToken authToken;

	/**
	 * The secret to store with the account.
	 */
	StoredSecret secret;

	/**
	 * Current state.
	 */
	private int pendingState = 2;

	/**
	 * okay button
	 */
	View okButton;

	/**
	 * flag that marks the verified state
	 */
	boolean verified = false;

	/**
	 * The custom certificate this activity should verify the user against.
	 */
	X509Certificate customCertificate = null;

	/**
	 * Account manager to operate on.
	 */
	private AccountManager accountManager;

	/**
	 * The options to set with addAccountExplicitly(). Initially set to defaults, potentially edited by user.
	 */
	Bundle options;

	/**
	 * True if no account name was given, i.e. a new account is created.
	 */
	boolean newAccount;

	/**
	 * Flag indicating whether the account is read-only.
	 */
	boolean readOnly;

	/**
	 * the alias of the private key we use for authentication
	 */
	String alias;

	/**
	 * The URI of the auth token type used by this account.
	 */
	android.net.Uri authTokenUri;

	/**
	 * The address books for this user.
	 */
	Bundle addressBooks;

	/**
	 * the button we use to select an alias for the client certificate
	 */
	Button certAliasButton;

	/**
	 * URLs of the address books offered for selection.
	 */
	private ArrayList urls = new ArrayList( );

	/**
	 * The paths of the address books, shown as summaries to the user.
	 */
	private ArrayList descriptions = new ArrayList( );

	/**
	 * If set to true the user does not want to verify the server's hostname.
	 */
	boolean noHostnameVerification = false;

	/**
	 * This is the watcher that updates the UI when the username changes.
	 */
	private final TextWatcher usernameWatcher = new AuthenticatorTextWatcher( this );

	/**
	 * A delayed check of the entered host name.
	 */
	Runnable delayedCheck = new HostLookupRunnable( this );

	/**
	 * The server certificate shown to the user for verification.
	 */
	X509Certificate serverCertificate;

	/**
	 * Flag indicating a host name mismatch of the server certificate.
	 */
	boolean hostMismatch = false;

	/**
	 * the button that clears the selected client certificate alias
	 */
	ImageButton clearCertButton;

	/**
	 * True if client certificates can't be used on this platform.
	 */
	public final static boolean legacyApi = Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16;

	/**
	 * Dismisses the progress dialog and shows the connection error dialog.
	 */
	static void showConnectionFailed(AuthenticatorActivity activity)
	{
		// Dialog 1 is the progress dialog. Any exception from the dialog calls is swallowed.
		try
		{
			activity.removeDialog(1);
			activity.showDialog(2);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Dismisses the progress dialog and handles a rejected login.
	 */
	static void onUnauthorized(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			Log2.info(TAG, "unauthorized");
			// An existing account gets the same error dialog; the entered secret is not stored.
			// Dialog 7 shows the iCloud-specific message, with clickable links; dialog 3 shows
			// the general one.
			activity.showDialog(activity.url != null && activity.url.contains("contacts.icloud.com") ? 7 : 3);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Dismisses the progress dialog and shows the certificate verification dialog.
	 */
	static void showCertificateDialog(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			// The certificate dialog is removed first so onCreateDialog builds it again with the
			// current serverCertificate rather than reusing a cached one.
			activity.removeDialog(5);
			activity.showDialog(5);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Dismisses the progress dialog.
	 */
	static void dismissProgress(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Copies a map of Strings into a {@link Bundle}.
	 * 
	 * @return A {@link Bundle} or <code>null</code> if map is <code>null</code>.
	 */
	static Bundle toBundle(Map map)
	{
		// A null map gives null, not an empty Bundle.
		if (map != null)
		{
			Bundle bundle = new Bundle( );
			for (String key : (Set<String>) map.keySet( ))
			{
				// Every value must be a String, or the cast throws ClassCastException.
				bundle.putString(key, (String) map.get(key));
			}
			return bundle;
		}
		return null;
	}

	/**
	 * Dismisses the progress dialog and continues with a successful login.
	 */
	static void onLoginSucceeded(AuthenticatorActivity activity)
	{
		// Unlike the helpers around it, this one does not catch exceptions.
		activity.removeDialog(1);
		Log2.info(TAG, "login succeded");
		if (!Boolean.parseBoolean(activity.getString(ResourceIds.skip_account_name)))
		{
			// let the user choose the account name
			Intent intent = new Intent(activity.getBaseContext( ), GetAccountNameActivity.class);
			intent.putExtra("aname", activity.accountName);
			intent.putExtra("atype", AccountTypeUtils.getAccountType(activity));
			intent.putExtra("rw", activity.readOnly);
			// Both extras carry readOnly. The "rw" result is OR-ed back in onActivityResult, so it
			// can set read-only but never clear it.
			intent.putExtra("romessage", activity.readOnly);
			activity.startActivityForResult(intent, 1);
		}
		else
		{
			if ("true".equals(activity.getString(ResourceIds.username_as_account_name)))
			{
				activity.accountName = activity.userName;
			}
			// A duplicate name is refused with a toast and the activity finishes without adding
			// anything.
			if (!activity.accountExists(activity.accountName, AccountTypeUtils.getAccountType(activity)))
			{
				activity.finishLogin( );
			}
			else
			{
				Toast.makeText(activity, "Account already exists", Toast.LENGTH_LONG).show( );
				activity.finish( );
			}
		}
	}

	/**
	 * Dismisses the progress dialog and shows the error dialog for an unsupported server.
	 */
	static void showServerUnsupported(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.showDialog(4);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId( ) == ItemIds.menu_options)
		{
			// show options
			final Intent intent = new Intent(this, SetupOptionsActivity.class);
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent, 3);
			return true;
		}
		else if (item.getItemId( ) == ItemIds.menu_about)
		{
			InfoDialog info = new InfoDialog(this);
			info.init();
			info.add(HtmlAsset.fromAsset("about.html"));
			info.add(StringResource.fromId(ResourceIds.about_info));
			info.show();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns the message id for the given error dialog.
	 */
	private static int messageIdForError(int errorType)
	{
		// Unknown ids give 0.
		int stringId = 0;
		switch (errorType)
		{
			case 2:
				stringId = ResourceIds.error_connection_failed;
				break;

			case 3:
				stringId = ResourceIds.error_unauthorized;
				break;

			case 4:
				stringId = ResourceIds.error_server_unsupported;
				break;

			case 6:
				stringId = ResourceIds.error_invalid_url;
				break;

			case 7:
				stringId = ResourceIds.error_icloud_unauthorized;
				break;
		}

		return stringId;
	}

	/**
	 * Returns a string representation of the content providers a given account will synchronize with.
	 * 
	 * @param account
	 *            The account to get a providers description for.
	 * 
	 * @return The system's description for the account.
	 */
	public static String describeProviders(Context context, Account account)
	{
		List<String> providers = SyncAuthorities.getSyncAuthorities(account, true);

		List<String> providerNames = new ArrayList<String>();

		for (String provider : providers)
		{
			PackageManager pm = context.getPackageManager( );
			// The provider's label is used when it is non-empty; otherwise the authority itself is
			// shown.
			ProviderInfo pi = pm.resolveContentProvider(provider, 0);
			CharSequence label = pi.loadLabel(pm);
			String name = (label != null && label.length( ) != 0 ? label.toString( ) : null);
			providerNames.add(name == null ? provider : name);
		}

		String notices;
		// Two or more names are sorted and joined with the localized "and", e.g. ["B", "A", "C"]
		// gives "A, B and C"; none gives "".
		if (providerNames.size( ) == 0)
		{
			notices = "";
		}
		else if (providerNames.size( ) > 2)
		{
			Collections.sort(providerNames);
			notices =
				Strings.join(", ", providerNames.subList(0, providerNames.size( ) - 1)) + " " + context.getString(ResourceIds.conjunction_and) + " "
					+ providerNames.get(providerNames.size( ) - 1);
		}
		else if (providerNames.size( ) > 1)
		{
			Collections.sort(providerNames);
			notices = providerNames.get(0) + " " + context.getString(ResourceIds.conjunction_and) + " " + providerNames.get(1);
		}
		else
		{
			notices = providerNames.get(0);
		}

		return notices;
	}

	/**
	 * Retrieve the fingerprint of a certificate.
	 * 
	 * @param certificate
	 *            The certificate to retrieve the fingerprint from.
	 * 
	 * @return A String containing the fingerprint or an empty String if fingerprint calculation failed.
	 */
	private static String getFingerprint(X509Certificate certificate)
	{
		String fingerprint = "";
		try
		{
			// SHA-1 over the DER encoding, as colon-separated hex. Any failure leaves "".
			fingerprint = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", certificate.getEncoded( )));
		}
		catch (Exception e)
		{
		}

		return fingerprint;
	}

	/**
	 * Parses a principal and returns the common name.
	 * 
	 * @param principal
	 *            The principal to parse.
	 * 
	 * @return The common name.
	 */
	private static String getCommonName(X500Principal principal)
	{
		// Splits on every comma. Each component starting with "CN=", "cn=" or "Cn=" is appended,
		// with no separator between them.
		final String[] components = principal.getName( ).split(",");
		String commonName = "";

		for (String dn : components)
		{
			if (dn.startsWith("CN=") || dn.startsWith("cn=") || dn.startsWith("Cn="))
			{
				commonName += dn.substring(3);
			}
		}

		return commonName;
	}

	/**
	 * Returns a {@link HttpHost} representing a proxy server for the given settings.
	 * 
	 * @param context
	 *            An application context
	 * @param settings
	 *            A {@link Bundle} containing the proxy settings.
	 * @return An {@link HttpHost} or <code>null</code> if no proxy server should be used.
	 */
	public static HttpHost getProxyHost(Context context, Bundle settings)
	{
		HttpHost proxyHost = null;
		AccountManager.get(context);

		String type = settings.getString("proxy_type");
		// A null or "no_proxy" type, an unknown type, or an IllegalArgumentException all give
		// null.
		if (type != null && !"no_proxy".equals(type))
		{
			try
			{
				if ("system_http_proxy".equals(type))
				{
					proxyHost = ProxySettings.getSystemProxy(context);
				}
				else if ("custom_http_proxy".equals(type))
				{
					proxyHost = ProxySettings.getProxy(context, settings.getString("http_proxy_host"));
				}
			}
			catch (IllegalArgumentException e)
			{
				Log2.errorWithThrowable("org.dmfs.settings", "can't determine proxy address", e);
			}
		}
		return proxyHost;
	}

	private boolean accountExists(String accountName, String accountType)
	{
		boolean accountExists = false;

		for (Account a : accountManager.getAccountsByType(accountType))
		{
			// The name comparison is exact and case-sensitive.
			if (a.name.equals(accountName))
			{
				accountExists = true;
				break;
			}
		}

		return accountExists;
	}

	/**
	 * Stores the account, or updates an existing one, and then launches the next-steps screen and
	 * finishes. Requires accountName, secret and authTokenUri to be set.
	 */
	final void finishLogin()
	{
		Log2.info(TAG, "finishLogin()");
		String accountType = AccountTypeUtils.getAccountType(this);
		Account account = new Account(accountName, accountType);

		Log2.info(TAG, "account created");

		// enable the sync of contacts
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		Log2.info(TAG, "set sync auto");

		if (newAccount)
		{
			// add the account to the ContactsProvider
			ContentValues values = new ContentValues();
			// New accounts get a ContactsContract settings row with ungrouped contacts visible and
			// sync on.
			values.put(Settings.ACCOUNT_NAME, accountName);
			values.put(Settings.ACCOUNT_TYPE, accountType);
			values.put(Settings.UNGROUPED_VISIBLE, 1);
			values.put(Settings.SHOULD_SYNC, 1);
			getContentResolver( ).insert(Settings.CONTENT_URI, values);

			// userData is the options Bundle itself, not a copy, so every key written here also
			// ends up in options.
			Bundle userData = options;

			// store values as bundle
			userData.putString("URL", url);
			userData.putString("address_book_url", url);
			userData.putString("USER", userName);
			userData.putString("RO", Boolean.toString(readOnly));
			userData.putString("SYNCINTERVAL", getString(ResourceIds.default_sync_interval));
			userData.putString("sync_im", "true");
			userData.putString("sync_relations", "true");
			userData.putString("socket_timeout", getString(ResourceIds.default_socket_timeout));
			userData.putString("sync_phonetic_names", "true");
			userData.putString("authtoken_type", authTokenUri.toString( ));

			// Write out custom certificate
			if (customCertificate != null)
			{
				userData.putString("CERT", CertificateUtils.encode(customCertificate));
			}

			userData.putString("no_hostname_verification", Boolean.toString(noHostnameVerification));
			userData.putString("USER", userName);
			userData.putString("group_type", getString(ResourceIds.default_group_type));
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				userData.putString("PREEMPTIVEAUTH", "true");
			}

			Log2.info(TAG, "add account");
			userData.putString("PERIODICSYNC", "true");
			accountManager.addAccountExplicitly(account, secret.toString( ), userData);

			// These calls write the same keys again on the account, plus the proxy keys below.
			accountManager.setUserData(account, "URL", url);
			accountManager.setUserData(account, "address_book_url", url);
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			accountManager.setUserData(account, "SYNCINTERVAL", getString(ResourceIds.default_sync_interval));
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(ResourceIds.default_socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "authtoken_type", authTokenUri.toString( ));
			if (customCertificate != null)
			{
				String encodedCert = CertificateUtils.encode(customCertificate);
				accountManager.setUserData(account, "CERT", encodedCert);
			}
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
			accountManager.setUserData(account, "USER", userName);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}

			Log2.info(TAG, "add account");
			accountManager.setUserData(account, "PERIODICSYNC", "true");

			// The proxy keys reach the account only through these two calls and through options,
			// which already holds them.
			accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
			accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));
			accountManager.setPassword(account, secret.toString( ));

			// enable automatic sync
			if (Build.VERSION.SDK_INT == 7)
			{
				// use "alarm manager"
				long period = Integer.parseInt(getString(ResourceIds.default_sync_interval));
				// The default interval resource is the period in both branches. AlarmManager reads
				// it as milliseconds.
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent intentAlarm = new Intent(this, AutoSyncBroadcastReceiver.class);
				PendingIntent syncOperation = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);
				// The PendingIntent matches an earlier one with request code 0, so cancelling
				// first means repeated setups replace the alarm instead of adding to it.
				alarmManager.cancel(syncOperation);
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime( ) + period, period, syncOperation);
			}
			else
			{
				// add a periodic sync
				PeriodicSyncs.addPeriodicSyncs(account, Integer.parseInt(getString(ResourceIds.default_sync_interval)), new Bundle());
			}
		}
		else
		{
			// An existing account gets only its password replaced. Its URL, options and sync setup
			// stay as they are.
			accountManager.setPassword(account, secret.toString( ));
		}

		// Set the verified auth token
		if (this.authToken != null)
		{
			// authToken is restored from the saved state in onCreate; it is stored only when
			// present.
			accountManager.setAuthToken(account, authTokenUri.toString( ), authToken.toString( ));
		}

		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		// The name and type go to the AccountManager caller and also into this activity's result.
		setAccountAuthenticatorResult(intent.getExtras( ));
		setResult(RESULT_OK, intent);
		Log2.info(TAG, "finish");
		Toast.makeText(this, ResourceIds.account_added, Toast.LENGTH_LONG).show( );

		// Start the Next-Steps Activity
		NextStepsActivity.start(
			this,
			getString(ResourceIds.next_steps_title),
			getString(ResourceIds.next_steps_message, getString(ResourceIds.app_name), describeProviders(this, account)),
			account);

		finish( );
	}

	/**
	 * Check whether the host of the given URL resolves to an address. Because {@link Inet6Address#getByName(String)} may cause a name lookup this
	 * method should be called from a thread other than the UI thread.
	 * 
	 * @param url
	 *            The URL to check
	 * 
	 * @return <code>true</code> if the host could be resolved.
	 */
	private static boolean isIpv6Host(String url)
	{
		try
		{
			String host = URI.create(url).getHost( );
			if (host != null)
			{
				// getByName on a literal address does no lookup; a host name may cause one. URI
				// syntax errors also count as false.
				Inet6Address.getByName(host);
				return true;
			}
			return false;
		}
		catch (UnknownHostException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Call this in order to select an addressbook. If there's just one addressbook it won't show up the selection dialog.
	 * 
	 */
	final void chooseAddressBook()
	{
		// With several address books the user picks one; otherwise the only one is checked
		// directly.
		if (addressBooks.size( ) > 1)
		{
			removeDialog(1);

			Context context = getBaseContext( );
			Intent i = new Intent(context, MultiselectActivity.class);
			i.putExtra("title", getString(ResourceIds.choose_address_book_title));
			i.putExtra("back", getString(ResourceIds.back));
			i.putExtra("next", "");
			i.putExtra("multiselect", false);
			i.putExtra("allowmodify", false);
			i.putExtra("editcolor", false);
			i.putExtra("showsummary", true);
			i.putExtra("showcolors", false);
			i.putExtra("minsel", 1);

			ArrayList<String> names = new ArrayList<String>();

			// urls and descriptions are rebuilt in the same iteration order as names, so the index
			// returned by the chooser maps back to the right URL.
			urls.clear( );
			descriptions.clear( );

			for (String key : addressBooks.keySet( ))
			{
				names.add(addressBooks.getString(key));
				try
				{
					descriptions.add(new URI(key).getPath( ));
				}
				catch (URISyntaxException e)
				{
					// ignore
					descriptions.add(key);
				}
				urls.add(key);
			}

			i.putStringArrayListExtra("names", names);
			i.putStringArrayListExtra("summaries", descriptions);

			startActivityForResult(i, 2);
		}
		else
		{
			// With an empty Bundle the array keeps its single null slot, so url becomes null.
			url = addressBooks.keySet( ).toArray(new String[1])[0];
			accountName = addressBooks.getString(url);

			// check url
			startUrlCheck(url);
		}
	}

	/**
	 * Check whether the host of the given URL resolves to an address. Because {@link Inet4Address#getByName(String)} may cause a name lookup this
	 * method should be called from a thread other than the UI thread.
	 * 
	 * @param url
	 *            The URL to check
	 * 
	 * @return <code>true</code> if the host could be resolved.
	 */
	private static boolean isIpv4Host(String url)
	{
		try
		{
			String host = URI.create(url).getHost( );
			if (host != null)
			{
				Inet4Address.getByName(host);
				return true;
			}
			return false;
		}
		catch (UnknownHostException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Starts a thread that checks the URL.
	 * 
	 * @param url
	 *            The URL to check.
	 */
	private void startUrlCheck(String url)
	{
		// Replaces the workerThread reference; an earlier thread is not stopped here.
		workerThread = new AddressbookDiscoveryThread(this, url);
		workerThread.start( );
	}

	/**
	 * Returns the url. The URL is adapted as the user typed it in. This method also generates user-specific URLs.
	 * 
	 * @return The URL, an empty String if no URL was entered or <code>null</code> if the URL is invalid.
	 */
	public final String getUrl()
	{
		String urlStr = urlField.getText( ).toString( ).trim( );
		if (urlStr.length( ) == 0)
		{
			return "";
		}

		Intent intent = getIntent( );
		if (intent.getStringExtra("url") == null || Uri.parse(intent.getStringExtra("url")).getHost( ) == null)
		{
			// the matcher may replace the entered URL
			String replacement = ErrorMessageMatcher.INSTANCE.getErrorMessage(this, urlStr);
			// The matcher may replace the typed text only when the intent did not bring a URL with
			// a host.
			if (replacement != null)
			{
				urlStr = replacement;
			}
		}

		// process @@@@@: tags
		if (urlStr.contains("@@@@@:"))
		{
			String user = usernameField.getText( ).toString( ).trim( );

			try
			{
				// lower case version of username
				urlStr = urlStr.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@", URLEncoder.encode(user.toLowerCase(Locale.ENGLISH), "UTF-8"));

				// upper case version of username
				urlStr = urlStr.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@", URLEncoder.encode(user.toUpperCase(Locale.ENGLISH), "UTF-8"));

				// username as entered by user
				urlStr = urlStr.replace("@@@@@:org.dmfs.USERNAME:@@@@@", URLEncoder.encode(user, "UTF-8"));

				// all the placeholders above are replaced with their encoded values

				// chop off everything from the last @ character (if there is one) and lower case
				int atPos = user.lastIndexOf('@');
				// Without an '@' the LOCAL tags get the whole username.
				if (atPos >= 0)
				{
					user = user.substring(0, atPos);
				}
				urlStr = urlStr.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@", URLEncoder.encode(user.toLowerCase(Locale.ENGLISH), "UTF-8"));

				// chopped upper case version of username
				urlStr = urlStr.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@", URLEncoder.encode(user.toUpperCase(Locale.ENGLISH), "UTF-8"));

				// chopped version of username as entered by user
				urlStr = urlStr.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@", URLEncoder.encode(user, "UTF-8"));
			}
			catch (Exception e)
			{
				Log2.verboseWithThrowable(TAG, "could not process username", e);
			}
		}

		if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
		{
			if (sslCheckBox.isChecked( ))
			{
				urlStr = "https://" + urlStr;
			}
			else
			{
				urlStr = "http://" + urlStr;
			}
		}

		// allow host names and IP addresses only
		// return null on syntax errors
		if (urlStr.matches("(http(s?)://)?(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]+))(:\\d+)?(/.*)?") || isIpv4Host(urlStr) || isIpv6Host(urlStr))
		{
			try
			{
				String host = URI.create(urlStr).getHost( );
				if (host == null)
				{
					// remove leading zeros from IPv4 addresses
					Matcher matcher = ipv4Pattern.matcher(urlStr);
					if (matcher.find( ))
					{
						urlStr = matcher.replaceFirst("$1$3$4$5$6");
						Log2.verbose(TAG, "fixed URL: " + urlStr);
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				// URI.create rejects the string, so everything except ':', '/', '.' and '%' is
				// percent-encoded, e.g. a space becomes "%20".
				urlStr = Uri.encode(urlStr, ":/.%");
			}
		}
		else
		{
			return null;
		}

		// return URI string
		return urlStr;
	}

	public void clickUseSsl(View target)
	{
		final String currentUrl = urlField.getText( ).toString( ).trim( );
		final boolean sslPreferred = sslCheckBox.isChecked( );

		// replace protocol in URL
		if (currentUrl.startsWith("http:") && sslPreferred)
		{
			// Only an existing scheme prefix is swapped; text without a scheme is left alone.
			urlField.setText(currentUrl.replaceFirst("http:", "https:"));
		}
		else if (currentUrl.startsWith("https:") && !sslPreferred)
		{
			urlField.setText(currentUrl.replaceFirst("https:", "http:"));
		}

		// Client certificate controls show only with SSL and outside legacyApi.
		certAliasButton.setVisibility(sslPreferred && !legacyApi ? View.VISIBLE : View.GONE);
		findViewById(ItemIds.client_certificate_label).setVisibility(sslPreferred && !legacyApi ? View.VISIBLE : View.GONE);
		findViewById(ItemIds.clear_certificate).setVisibility(sslPreferred && !legacyApi ? View.VISIBLE : View.GONE);
	}

	/**
	 * Lets the user choose a client certificate alias.
	 * 
	 */
	public void onPickClientCert(View v)
	{
		String currentUrl = getUrl( );
		String host = null;
		int port = -1;
		// The alias is cleared before the picker opens. With an invalid URL, host stays null and
		// port -1.
		alias = null;
		if (currentUrl != null)
		{
			Uri serverUri = Uri.parse(currentUrl);
			host = serverUri.getHost( );
			port = serverUri.getPort( );
		}

		KeyChain.choosePrivateKeyAlias(
			this,
			new KeyChainAliasHandler(this),
			new String[]
			{ "RSA", "DSA" },
			null,
			host,
			port,
			null);
	}

	/**
	 * Handles the results of the account name, address book selection and setup options activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// ignores non-ok results
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				accountName = intent.getStringExtra("aname");

				// OR-ing means a read-only flag set earlier survives whatever this result says.
				readOnly |= intent.getBooleanExtra("rw", false);
				finishLogin( );
			}
			else
			{
				// properties have been cancelled
				if (addressBooks != null && addressBooks.size( ) > 1)
				{
					// Cancelling the name screen goes back to the address book list, but only if
					// there was a list to choose from.
					chooseAddressBook( );
				}
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				int addressbookSel = intent.getIntExtra("key", -1);
				// -1 means no selection; the result is then ignored. The index refers to urls as
				// filled by chooseAddressBook.
				if (addressbookSel >= 0)
				{
					url = (String) urls.get(addressbookSel);
					accountName = addressBooks.getString(url);
					showDialog(1);

					// check url
					startUrlCheck(url);
				}
			}
		}
		else if (requestCode == 3)
		{
			if (resultCode == RESULT_OK)
			{
				// Replaces options entirely with what the options screen returns.
				options = intent.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		accountManager = AccountManager.get(this);

		// Process the intent
		Intent intent = getIntent( );
		url = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		userName = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String providerName = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				setTitle(getString(ResourceIds.title_with_provider, providerName));
			}
		}

		// A missing "accountname" extra is what marks a new account. An existing account keeps its
		// URL and user name, and only the password is taken from the form.
		newAccount = (accountName == null);
		authTokenUri = intent.getData( );

		setContentView(LayoutIds.login);

		TextView disclaimer = (TextView) findViewById(ItemIds.disclaimer);
		if (disclaimer != null)
		{
			disclaimer.setMovementMethod(LinkMovementMethod.getInstance( ));
			disclaimer.setText(Html.fromHtml(getString(ResourceIds.disclaimer)));
		}

		messageView = (TextView) findViewById(ItemIds.message);

		urlField = (EditText) findViewById(ItemIds.url);
		sslCheckBox = (CheckBox) findViewById(ItemIds.use_ssl);
		usernameField = (EditText) findViewById(ItemIds.username);
		passwordField = (PasswordEdit) findViewById(ItemIds.password);

		String bootstrappingUrl = url;

		// fill in fields
		if (!TextUtils.isEmpty(bootstrappingUrl))
		{
			URI uri = URI.create(bootstrappingUrl);
			sslCheckBox.setChecked(uri.getScheme( ).startsWith("https"));
			urlField.setText(bootstrappingUrl);
			if (!newAccount)
			{
				urlField.setEnabled(false);
				sslCheckBox.setEnabled(false);
			}

			// we have an url -> hide client cert fields
			((Button) findViewById(ItemIds.choose_certificate)).setVisibility(View.GONE);
			findViewById(ItemIds.clear_certificate).setVisibility(View.GONE);
			findViewById(ItemIds.client_certificate_label).setVisibility(View.GONE);

			// If the provider info says we should hide the URL field and we got a provider name we hide the URL field and show the signup link, if
			// there is one.
			if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")) && Boolean.parseBoolean(defaults.getString("hide_url")))
			{
				// Hiding the message view also stops the delayed host check set up below.
				urlField.setVisibility(View.GONE);
				findViewById(ItemIds.url_label).setVisibility(View.GONE);
				sslCheckBox.setVisibility(View.GONE);
				disclaimer.setVisibility(View.GONE);
				messageView.setVisibility(View.GONE);

				TextView signUpsView = (TextView) findViewById(ItemIds.sign_up);
				String signUpLink = intent.getStringExtra("sign_up_link");
				if (signUpsView != null && !TextUtils.isEmpty(signUpLink))
				{
					signUpsView.setMovementMethod(LinkMovementMethod.getInstance( ));
					signUpsView.setText(Html.fromHtml(getString(ResourceIds.sign_up_link_text, defaults.getString("provider_name"), signUpLink)));
					signUpsView.setVisibility(View.VISIBLE);
				}
			}

		}

		usernameField.setText(userName);
		passwordField.setPassword(password);

		String certString = getString(ResourceIds.custom_certificate);
		if (!TextUtils.isEmpty(certString))
		{
			try
			{
				customCertificate = CertificateUtils.decode(certString);
			}
			catch (Exception e)
			{
				Log2.error(TAG, "could not decode certificate");
			}
		}

		// do we have a bundle?
		if (icicle != null)
		{
			// Saved state overrides the values taken from the intent above. The keys must match
			// onSaveInstanceState.
			urls = icicle.getStringArrayList("_urls");
			descriptions = icicle.getStringArrayList("_descriptions");
			alias = icicle.getString("_alias");
			accountName = icicle.getString("_accountname");
			authTokenUri = icicle.getParcelable("_at");
			authToken = icicle.getParcelable("_authtoken");
			hostMismatch = icicle.getBoolean("_HostMismatch");

			if (authToken != null)
			{
				authToken.load(this);
			}
			secret = icicle.getParcelable("_secret");
			if (secret != null)
			{
				secret.load(this);
			}
			url = icicle.getString("murl");
			readOnly = icicle.getBoolean("_ro");
			addressBooks = icicle.getBundle("_addressbooks");
			options = icicle.getBundle("_options");
			customCertificate = CertificateUtils.decode(icicle.getString("_cert"));

			noHostnameVerification = icicle.getBoolean("_noHostVerification");
		}
		else
		{
			// initialize the options with the defaults
			options = intent.getBundleExtra("defaults");
			// Proxy settings are always reset here. A non-empty "http_proxy" extra switches to a
			// custom proxy with that host.
			if (options == null)
			{
				options = new Bundle();
			}
			options.putString("http_proxy_host", null);
			options.putString("proxy_type", getString(ResourceIds.default_proxy_type));
			if (intent.getStringExtra("http_proxy") != null)
			{
				String host = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(host))
				{
					options.putString("http_proxy_host", host);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}

			// A preemptive_auth value in the defaults wins over the resource default.
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(ResourceIds.default_preemptive_auth));
			}
		}

		// check the entered host name after a short delay and whenever the URL changes
		if (messageView.getVisibility( ) != View.GONE)
		{
			// The first host check runs about 100 ms after creation, with handler as its token.
			// Later checks are triggered by URL edits.
			handler.postAtTime(delayedCheck, handler, SystemClock.uptimeMillis( ) + 100);
			urlField.addTextChangedListener(new ServerUrlWatcher(this));
		}

		// Client Certificate support requires API level 14
		int sdk = Build.VERSION.SDK_INT;

		// KeyChain alias selection needs API 14; legacyApi also excludes API 16.
		if (!legacyApi)
		{
			certAliasButton = (Button) findViewById(ItemIds.choose_certificate);
			certAliasButton.setText(TextUtils.isEmpty(alias) ? getString(ResourceIds.choose_certificate) : alias);
			clearCertButton = (ImageButton) findViewById(ItemIds.clear_certificate);
			clearCertButton.setEnabled(!TextUtils.isEmpty(alias));
			clearCertButton.setOnClickListener(new ClearAliasClickListener(this));
		}
		else
		{
			// hide the client certificate options, they can't be used here
			certAliasButton = (Button) findViewById(ItemIds.choose_certificate);
			certAliasButton.setVisibility(View.GONE);
			findViewById(ItemIds.clear_certificate).setVisibility(View.GONE);
			findViewById(ItemIds.client_certificate_label).setVisibility(View.GONE);
		}

		okButton = findViewById(ItemIds.ok_button);
		// OK stays disabled until a user name is entered.
		okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText( ).toString( )));

		// watch changes
		usernameField.addTextChangedListener(usernameWatcher);
		passwordField.addTextChangedListener(usernameWatcher);

		TextView contributions = (TextView) findViewById(ItemIds.contributions);
		if (contributions != null)
		{
			contributions.setMovementMethod(LinkMovementMethod.getInstance( ));
		}
	}

	/**
	 * The callback for a button click.
	 */
	public void onOkClick(View callingView)
	{
		// Only new accounts take URL and user name from the form; getUrl returning null means
		// dialog 6, the invalid-URL error.
		if (newAccount)
		{
			String newUrl = getUrl( );
			if (newUrl == null)
			{
				Log2.verbose(TAG, "invalid url: " + newUrl);
				showDialog(6);
				return;
			}

			url = newUrl;
			userName = usernameField.getText( ).toString( ).trim( );
		}

		password = passwordField.getPassword();

		// only continue if we have a username and a URL
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(url))
		{
			showDialog(1);
			// The order of checks matters. An iCloud URL always uses "mmeauthtoken:" with user
			// credentials, whatever auth token type the intent requested.
			if (this.url.startsWith("https://contacts.icloud.com"))
			{
				// this is for iCloud
				authTokenUri = Uri.parse("mmeauthtoken:");
				secret = new UserCredentialsSecret(this, userName, password, null);
			}
			else if (Build.VERSION.SDK_INT >= 14)
			{
				// take the auth token type from the intent
				authTokenUri = getIntent( ).getData( );
				// The intent's data selects the secret type. "password:" means user credentials;
				// anything else uses a client certificate secret with alias. Both take the "realm"
				// fragment parameter.
				if (authTokenUri.toString( ).startsWith("password:"))
				{
					secret = new UserCredentialsSecret(this, userName, password, new FragmentParameters(authTokenUri.getEncodedFragment( )).getParameter("realm"));
				}
				else
				{
					secret = new ClientCertSecret(this, userName, password, alias, new FragmentParameters(authTokenUri.getEncodedFragment( )).getParameter("realm"));
				}
			}
			else
			{
				// Below API 14 only plain credentials are possible.
				authTokenUri = Uri.parse("password:");
				secret = new UserCredentialsSecret(this, userName, password, new FragmentParameters(authTokenUri.getEncodedFragment( )).getParameter("realm"));
			}

			Log2.verbose(TAG, "checking url " + url);

			startAuthCheck(url);
		}
	}

	/**
	 * Start an auth check for the URL.
	 * 
	 * @param url
	 *            The URL to check.
	 */
	public final void startAuthCheck(String url)
	{
		workerThread = new DiscoveryThread(this, url);
		workerThread.start( );
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = null;
		Dialog dialog = null;
		switch (id)
		{
			case 1:
				// Cancelling the progress dialog goes to ThreadCancelListener.
				ProgressDialog progress = new ProgressDialog(this);

				dialog = progress;

				progress.setMessage(getString(ResourceIds.progress_checking));
				progress.setIndeterminate(true);
				progress.setCancelable(true);

				progress.setOnCancelListener(new ThreadCancelListener(this));
				break;

			case 5:
				// Without a server certificate the dialog shows only this fixed text after the
				// intro message.
				String fullMessage = "Could not retrieve certificate.";
				if (serverCertificate != null)
				{
					X509Certificate cert = serverCertificate;
					fullMessage = "";
					if (cert != null)
					{
						X500Principal issuer = cert.getIssuerX500Principal( );
						X500Principal subject = cert.getSubjectX500Principal( );

						fullMessage = getString(ResourceIds.certificate_subject) + getCommonName(subject) + "\n\n";
						fullMessage += getString(ResourceIds.certificate_issuer) + getCommonName(issuer) + "\n\n";
						fullMessage += getString(ResourceIds.certificate_fingerprint) + getFingerprint(cert);
					}
				}

				builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(ResourceIds.certificate_dialog_title))
					.setMessage(getString(ResourceIds.certificate_dialog_message) + fullMessage).setPositiveButton(android.R.string.yes, new CertificateAcceptListener(this))
					.setNegativeButton(android.R.string.no, new CertificateRejectListener(this));
				dialog = builder.create( );

				break;

			case 2:
			case 3:
			case 4:
			case 6:
				// Error dialogs 2, 3, 4 and 6 share one layout; messageIdForError picks the text.
				builder = new AlertDialog.Builder(this).setTitle(getString(ResourceIds.error_title)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(messageIdForError(id)).setPositiveButton(android.R.string.ok, new NoopDialogClickListener(this)).setNeutralButton(ResourceIds.send_log, new SendSetupLogClickListener(this));
				dialog = builder.create( );
				break;

			case 7:
				// show the message with clickable links
				TextView textInvalidUrl = new TextView(this);
				textInvalidUrl.setText(Html.fromHtml(getString(messageIdForError(id))));
				textInvalidUrl.setMovementMethod(LinkMovementMethod.getInstance( ));

				DisplayMetrics metrics = this.getResources( ).getDisplayMetrics( );
				// 8 dp of padding, e.g. 16 px at density 2.0.
				int padding = (int) (8.0f * metrics.density);

				textInvalidUrl.setPadding(padding, padding, padding, padding);

				builder = new AlertDialog.Builder(this).setTitle(getString(ResourceIds.error_title)).setIcon(android.R.drawable.ic_dialog_alert)
					.setView(textInvalidUrl)
					.setPositiveButton(android.R.string.ok, new NoopAuthenticatorClickListener(this))
					.setNeutralButton(ResourceIds.send_log, new LogSendClickListener(this));
				dialog = builder.create( );
				break;
		}

		return dialog;
	}

	/**
	 * Attach some state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putStringArrayList("_urls", urls);
		outState.putStringArrayList("_descriptions", descriptions);
		outState.putString("murl", url);
		outState.putString("_alias", alias);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_at", authTokenUri);
		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);
		outState.putBoolean("_ro", readOnly);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putBoolean("_noHostVerification", noHostnameVerification);
		outState.putBundle("_options", options);
		outState.putBoolean("_HostMismatch", hostMismatch);

		// save custom certificate
		if (customCertificate != null)
		{
			// _cert is written only when a certificate exists; onCreate then decodes whatever
			// "_cert" holds.
			outState.putString("_cert", CertificateUtils.encode(customCertificate));
		}
	}

	@Override
	public void onHostResolved(String host, InetAddress addresses)
	{
		String url = getUrl( );
		// Results whose host no longer matches the current URL are ignored, so a slow lookup for
		// older text can't overwrite the message. A null address means an unknown host.
		if (addresses == null && !TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost( )))
		{
			// we don't know that host
			showError(getString(ResourceIds.error_unknown_host));
		}
		else if (!TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost( )))
		{
			// the entered host is valid
			clearError( );
		}
	}

	/**
	 * Checks if the server provides the required feature.
	 * 
	 * @return <code>true</code> if no feature is required or the server provides it.
	 */
	public final boolean hasRequiredFeature(CardDavClient client) throws java.io.IOException, org.dmfs.dav.exceptions.DavException, org.dmfs.dav.exceptions.DavProtocolException
	{
		String requiredFeature = getString(ResourceIds.required_feature);

		// An empty required_feature resource disables the check; otherwise the response must carry
		// a header with that name.
		return TextUtils.isEmpty(requiredFeature) || client.getHeaderValue(requiredFeature) != null || (client.isCardDavServer( ) && client.getHeaderValue(requiredFeature) != null);
	}

	/**
	 * Activates the OK button, hides the error message.
	 */
	public final void clearError()
	{
		messageView.setVisibility(View.INVISIBLE);
		// Like onCreate, OK is re-enabled only with a non-empty user name.
		okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText( ).toString( )));
	}

	/**
	 * Shows an error message. Deactivates the OK button.
	 * 
	 * @param message
	 *            The error message to set
	 */
	public final void showError(String message)
	{
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		okButton.setEnabled(false);
	}

	/**
	 * Group 2 sits inside group 1 and is left out of the replacement. Groups 3 to 6 keep their digits
	 * after the zeros are stripped.
	 */
	private static final Pattern ipv4Pattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case 2:
			case 3:
			case 4:
			case 6:
				// make message clickable
				TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
				// The message view may be missing; links are made clickable only when it is found.
				if (messageView != null)
				{
					messageView.setMovementMethod(LinkMovementMethod.getInstance( ));
					messageView.setLinksClickable(true);
				}
				break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void startActivity(Intent intent)
	{
		// open asset links within this package
		Uri data = intent.getData( );
		// asset: links, e.g. from the disclaimer or about text, are kept inside this package.
		if (data != null && "asset".equals(data.getScheme( )))
		{
			intent.setPackage(getPackageName( ));
		}

		super.startActivity(intent);
	}

	@Override
	@SuppressLint("NewApi")
	public void startActivity(Intent intent, Bundle options)
	{
		// open asset links within this package
		Uri data = intent.getData( );
		// Same rule as the single-argument overload.
		if (data != null && "asset".equals(data.getScheme( )))
		{
			intent.setPackage(getPackageName( ));
		}

		super.startActivity(intent, options);
	}
}
