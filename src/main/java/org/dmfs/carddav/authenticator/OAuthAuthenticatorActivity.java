/*
 * Sets up a contacts sync account by running an OAuth2 authorization page in a WebView and then
 * saving the result with AccountManager. onCreate builds the OAuth session, proxy options and any
 * pinned certificate, and loads the authorization URL. OAuthRedirectClient, the discovery threads
 * and the dialog listeners call back into this activity. Those callbacks move the user on to an
 * address book chooser, an account name screen or an error dialog. finishLogin ends every
 * successful path by writing the account settings and returning the account to the caller. Fields
 * hold the flow's state between these steps and are saved and restored across recreation.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.AccountTypeUtils;
import org.dmfs.android.authenticator.ProxySetter;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthErrorResponseException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.PeriodicSyncs;

public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{
	private static final String TAG = "org.dmfs.carddav.authenticator.AuthenticatorActivity";

	/**
	 * Not referenced by any code in this class.
	 */
	private static final Pattern ipv4Pattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");
	private static final int DLG_PROGRESS = 1;
	private static final int DLG_ERROR_401 = 2;
	private static final int DLG_ERROR_NO_SUCH_COLLECTION = 3;
	private static final int DLG_ERROR_IO_ERROR = 4;
	private static final int DLG_ERROR_IO_ERROR_SSL = 5;
	private static final int DLG_ERROR_NO_CARDDAV = 6;
	/**
	 * Request code for the address book chooser; onActivityResult compares against the literal 2,
	 * which equals this value.
	 */
	private static final int DLG_ADDRESSBOOKS = 2;
	OAuth2Client oauthFlow;
	String accountName;
	StoredSecret secret;
	private AuthToken authToken;
	private WebView webView;
	/**
	 * Maps each address book URL (key) to its display name (value), as read by chooseAddressBook
	 * and onActivityResult.
	 */
	Bundle addressBooks;
	String url;
	boolean readOnly;
	private boolean readOnlyOverride;
	boolean isNewAccount;
	/**
	 * Account settings gathered before the account exists; finishLogin passes them to
	 * addAccountExplicitly, and they are also saved across recreation.
	 */
	Bundle options;
	/**
	 * Pinned server certificate from the trusted-certificate resource or saved state; when set, it
	 * is stored under the account's "CERT" key.
	 */
	X509Certificate serverCertificate = null;
	/**
	 * Parallel to urls: index i of both lists describes the same address book, so the chooser's
	 * selected index can be mapped back to a URL.
	 */
	private ArrayList<String> summaries = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();
	private AccountManager accountManager;
	String redirectUri;
	Uri authUri;
	Thread loginThread = null;
	/**
	 * Certificate described by the SSL error dialog; separate from serverCertificate, which is
	 * what gets stored with the account.
	 */
	X509Certificate certificate;
	Handler handler = new Handler();
	int defaultState = DLG_ERROR_401;

	/**
	 * Copies every entry into a Bundle as a String; a non-String value throws ClassCastException,
	 * and a null map yields null rather than an empty Bundle.
	 */
	static Bundle toBundle(Map<String, ?> map)
	{
		if (map != null)
		{
			Bundle bundle = new Bundle();
			for (String key : map.keySet())
			{
				bundle.putString(key, (String) map.get(key));
			}
			return bundle;
		}
		return null;
	}

	/**
	 * Returns the SHA-1 digest of the DER encoding as colon-separated hex; any failure during
	 * encoding or hashing leaves the empty string.
	 */
	private static String getCertificateFingerprint(X509Certificate certificate)
	{
		String fingerprint = "";
		try
		{
			fingerprint = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
		}
		return fingerprint;
	}

	/**
	 * Splits the RFC 2253 name on commas and appends the value of each part starting with "CN=" in
	 * the three listed casings. For example, "CN=mail.example.org,O=Example" gives
	 * "mail.example.org"; two CN parts are joined with no separator.
	 */
	private static String getCommonName(X500Principal name)
	{
		String[] parts = name.getName().split(",");
		String result = "";
		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				result += part.substring(3);
			}
		}
		return result;
	}


	/**
	 * Creates or updates the account and returns its name and type both as the authenticator
	 * result and as the activity result. For an existing account, only the password is replaced,
	 * and the stored settings stay as they are.
	 */
	final void finishLogin()
	{
		Log2.info(TAG, "finishLogin()");
		final String type = AccountTypeUtils.getAccountType(this);
		final Account account = new Account(accountName, type);
		Log2.info(TAG, "account created");
		// Contacts sync is enabled for new and existing accounts alike, before the new-account
		// branch runs.
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		Log2.info(TAG, "set sync auto");
		if (isNewAccount)
		{

			// make contacts visible in contact list
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, type);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
			getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

			// These keys become the account's initial user data through addAccountExplicitly; the
			// later setUserData calls write the same values again. 86400000 ms is one day.
			options.putString("URL", url);
			options.putString("address_book_url", url);
			options.putString("USER", "");
			options.putString("RO", Boolean.toString(readOnly || readOnlyOverride));
			options.putString("SYNCINTERVAL", "86400000");
			options.putString("sync_im", "true");
			options.putString("sync_relations", "true");
			options.putString("socket_timeout", getString(ResourceIds.socketTimeoutDefault));
			options.putString("sync_phonetic_names", "true");
			options.putString("authtoken_type", authUri.toString());

			if (serverCertificate != null)
			{
				options.putString("CERT", CertificateUtils.encode(serverCertificate));
			}

			options.putString("USER", "");
			options.putString("group_type", getString(ResourceIds.groupTypeDefault));
			options.putString("PREEMPTIVEAUTH", "true");
			Log2.info(TAG, "add account");
			options.putString("PERIODICSYNC", "true");

			// The serialized secret is passed both as the password here and again through
			// setPassword below.
			accountManager.addAccountExplicitly(account, this.secret.toString(), options);
			accountManager.setUserData(account, "URL", url);
			accountManager.setUserData(account, "address_book_url", url);
			accountManager.setUserData(account, "USER", "");

			accountManager.setUserData(account, "RO", Boolean.toString(readOnly || readOnlyOverride));
			accountManager.setUserData(account, "SYNCINTERVAL", "86400000");
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(ResourceIds.socketTimeoutDefault));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "authtoken_type", authUri.toString());
			if (serverCertificate != null)
			{
				String bla = CertificateUtils.encode(serverCertificate);
				accountManager.setUserData(account, "CERT", bla);
			}
			accountManager.setUserData(account, "USER", "");
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			Log2.info(TAG, "add account");
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			// The proxy settings come from onCreate defaults or the "http_proxy" extra, and they
			// are only written through setUserData.
			accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
			accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));

			accountManager.setPassword(account, this.secret.toString());

			if (Build.VERSION.SDK_INT == 7)
			{
				// on API level 7 the daily sync is triggered by an alarm instead of a periodic sync
				AlarmManager s = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// Cancelling first replaces any alarm already registered for this receiver; the
				// first broadcast fires one day from now and then repeats about daily.
				PendingIntent toSync = PendingIntent.getBroadcast(this, 0, new Intent(this, AutoSyncBroadcastReceiver.class), 0);
				s.cancel(toSync);
				s.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 86400000, 86400000, toSync);
			}
			else
			{
				PeriodicSyncs.addPeriodicSyncs(account, 86400000, new Bundle());
			}
		}
		else
		{
			accountManager.setPassword(account, secret.toString());

		}

		// send result to parent
		Intent resultIntent = new Intent();
		resultIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		resultIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, type);
		// The same extras reach AccountManager through setAccountAuthenticatorResult and the
		// calling activity through setResult.
		setAccountAuthenticatorResult(resultIntent.getExtras());
		setResult(RESULT_OK, resultIntent);
		Log2.info(TAG, "finish");
		Toast.makeText(this, ResourceIds.accountCreatedMessage, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Linear scan over accounts of the given type; a match needs exact, case-sensitive name
	 * equality.
	 */
	final boolean hasAccount(String accountName, String accountType)
	{
		boolean ret = false;
		Account[] accounts = accountManager.getAccountsByType(accountType);
		for (Account account : accounts)
		{
			if (account.name.equals(accountName))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}


	/**
	 * With more than one address book, opens a single-choice chooser whose reply arrives in
	 * onActivityResult under request code 2. Otherwise it takes the only entry directly and starts
	 * discovery on its URL.
	 */
	final void chooseAddressBook()
	{
		if (addressBooks.size() > 1)
		{
			removeDialog(DLG_PROGRESS);
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(ResourceIds.addressBookChooserTitle));
			intent.putExtra("back", getString(ResourceIds.backButtonLabel));
			intent.putExtra("next", "");
			intent.putExtra("multiselect", false);
			intent.putExtra("allowmodify", false);
			intent.putExtra("editcolor", false);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", false);
			intent.putExtra("minsel", 1);
			ArrayList<String> list = new ArrayList<String>();
			// urls and summaries are rebuilt in the same key order as list, so the chooser's index
			// lines up across all three.
			urls.clear();
			summaries.clear();
			for (String key : addressBooks.keySet())
			{
				list.add(addressBooks.getString(key));
				try
				{
					summaries.add(new URI(key).getPath());
				}
				catch (URISyntaxException e)
				{
					summaries.add(key);
				}
				urls.add(key);
			}
			intent.putStringArrayListExtra("names", list);
			intent.putStringArrayListExtra("summaries", summaries);
			startActivityForResult(intent, DLG_ADDRESSBOOKS);
		}
		else
		{
			// The set is copied into a one-element array, and its first slot gives the URL; the
			// entry's value becomes the default account name.
			url = addressBooks.keySet().toArray(new String[1])[0];
			accountName = addressBooks.getString(url);
			startLogin(url);
		}
	}

	/**
	 * Asks for the account name or creates the account right away once the login succeeded.
	 */
	void onLoginSucceeded()
	{
		removeDialog(DLG_PROGRESS);
		Log2.info(TAG, "login succeded");
		// The skipAccountName resource is parsed as a boolean string; any value other than "true"
		// (case-insensitive) shows the name screen.
		if (!Boolean.parseBoolean(getString(ResourceIds.skipAccountName)))
		{
			Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", AccountTypeUtils.getAccountType(this));
			// readOnly is sent under both "rw" and "romessage".
			intent.putExtra("rw", readOnly);
			intent.putExtra("romessage", readOnly);
			// Request code 1 equals DLG_PROGRESS, which is the value onActivityResult matches for
			// this screen's reply.
			startActivityForResult(intent, 1);
		}
		else if (!hasAccount(accountName, AccountTypeUtils.getAccountType(this)))
		{
			finishLogin();
		}
		else
		{
			// With the name screen skipped, an existing account of the same name and type ends the
			// activity without changing anything.
			Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	void showIoError()
	{
		try
		{
			removeDialog(DLG_PROGRESS);
			showDialog(DLG_ERROR_IO_ERROR);
		}
		catch (Exception e)
		{
			// errors while switching dialogs are ignored
		}
	}

	/**
	 * Dismisses the progress dialog and shows the error dialog for a server without usable address books.
	 */
	void showServerUnsupported()
	{
		try
		{
			removeDialog(DLG_PROGRESS);
			showDialog(DLG_ERROR_NO_CARDDAV);
		}
		catch (Exception e)
		{
			// errors while switching dialogs are ignored
		}
	}

	void showUnauthorizedError()
	{
		try
		{
			removeDialog(DLG_PROGRESS);
			showDialog(DLG_ERROR_401);
		}
		catch (Exception e)
		{
			// errors while switching dialogs are ignored
		}
	}

	/**
	 * For an existing account this still runs finishLogin, which only stores the current secret as
	 * the password. For a new account it shows the no-such-collection dialog.
	 */
	void onUnauthorized()
	{
		try
		{
			removeDialog(DLG_PROGRESS);
			Log2.info(TAG, "unauthorized");
			if (!isNewAccount)
			{
				finishLogin();
			}
			else
			{
				showDialog(DLG_ERROR_NO_SUCH_COLLECTION);
			}
		}
		catch (Exception e)
		{
			// errors while switching dialogs are ignored
		}
	}

	void dismissProgress()
	{
		try
		{
			removeDialog(DLG_PROGRESS);
		}
		catch (Exception e)
		{
			// errors while removing the dialog are ignored
		}
	}

	/**
	 * Each call replaces loginThread with a new discovery thread for the URL; the thread calls
	 * back into this activity.
	 */
	public final void startLogin(String url)
	{
		loginThread = new OAuthDiscoveryThread(this, url);
		loginThread.start();
	}


	/**
	 * True when no header is required by resources or when the response carries it. If it is
	 * missing, isCardDavServer runs and the header is checked once more; false otherwise.
	 */
	public final boolean hasRequiredFeature(final CardDavClient client) throws java.io.IOException, org.dmfs.dav.exceptions.DavException, org.dmfs.dav.exceptions.DavProtocolException
	{
		String required = getString(ResourceIds.requiredHeader);

		if (TextUtils.isEmpty(required))
		{
			return true;
		}
		else
		{
			if (client.getHeaderValue(required) != null)
			{
				return true;
			}
			else
			{
				if (client.isCardDavServer())
				{
					if (client.getHeaderValue(required) != null)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Starts the address book thread for the named account, storing it in loginThread just as
	 * startLogin does.
	 */
	public final void startTokenRefresh(String account)
	{
		loginThread = new OAuthAddressBookThread(this, account);
		loginThread.start();
	}
	/**
	 * Handles the results of the account name activity and of the address book chooser.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the account name screen started by onLoginSucceeded.
		if (requestCode == DLG_PROGRESS)
		{
			if (resultCode == RESULT_OK)
			{
				accountName = data.getStringExtra("aname");
				// OR-ing keeps readOnly true once set, so the name screen can only add the
				// read-only flag.
				readOnly = readOnly || data.getBooleanExtra("rw", false);
				finishLogin();
			}
			else
			{
				// Cancelling the name screen goes back to the chooser when there was a choice;
				// otherwise the OAuth page is loaded again from the start.
				if (addressBooks != null && addressBooks.size() > 1)
				{
					chooseAddressBook();
				}
				else
				{
					String flowUrl = null;
					try
					{
						flowUrl = oauthFlow.getAuthorizationValue(null);
					}
					catch (OAuthErrorResponseException e)
					{
						e.printStackTrace();
					}
					catch (OAuthException e)
					{
						e.printStackTrace();
					}
					webView.loadUrl(flowUrl);
					// A new redirect client is attached after the reload so that the callback from
					// the repeated authorization reaches this activity.
					webView.setWebViewClient(new OAuthRedirectClient(this));
				}
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				// The chooser returns the selected index under "key". The default -1, or any
				// negative value, is ignored and the activity stays as it is.
				int key = data.getIntExtra("key", -1);
				if (key >= 0)
				{
					// urls holds the same order as the names shown, so the index maps straight to
					// the chosen address book's URL.
					url = urls.get(key);
					accountName = addressBooks.getString(url);
					showDialog(DLG_PROGRESS);
					startLogin(url);
				}
			}
			else
			{

				// Cancelling the chooser restarts the OAuth authorization in the WebView.
				String flowUrl = null;
				try
				{
					flowUrl = oauthFlow.getAuthorizationValue(null);
				}
				catch (OAuthErrorResponseException e)
				{
					e.printStackTrace();
				}
				catch (OAuthException e)
				{
					e.printStackTrace();
				}
				webView.loadUrl(flowUrl);
				webView.setWebViewClient(new OAuthRedirectClient(this));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);
		Intent intent = this.getIntent();
		url = intent.getStringExtra("url");
		accountName = intent.getStringExtra("account");

		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String name = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(name))
			{
				setTitle(getString(ResourceIds.titleWithProvider, name));
			}
		}
		// no account name given means a new account is being created
		isNewAccount = accountName == null;

		// authtoken uri
		authUri = defaults == null ? intent.getData() : Uri.parse(defaults.getString("auth"));
		CookieSyncManager.createInstance(this);
		// Clearing cookies keeps the authorization page from reusing an earlier web session.
		CookieManager.getInstance().removeAllCookie();
		webView = new WebView(this);
		setContentView(webView);

		// enable javascript
		webView.getSettings().setJavaScriptEnabled(true);
		try
		{
			// Errors while creating the session are only printed; the lines after it use oauthFlow
			// without checking it.
			oauthFlow = new OAuth2(this, authUri).createSession();
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
		redirectUri = oauthFlow.getRedirectUri();
		// authorize runs before getAuthorizationValue, and the value obtained is the URL loaded
		// into the WebView at the end of onCreate.
		oauthFlow.authorize();
		String flowUrl = null;
		try
		{
			flowUrl = oauthFlow.getAuthorizationValue(null);

		}
		catch (OAuthErrorResponseException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}

		// A non-empty trusted-certificate resource supplies the pinned certificate; a decode
		// failure is logged and leaves it null.
		String cert = getString(ResourceIds.trustedCertificate);
		if (!TextUtils.isEmpty(cert))
		{
			try
			{
				serverCertificate = CertificateUtils.decode(cert);
			}
			catch (Exception e)
			{
				Log2.error(TAG, "could not decode certificate");
			}
		}
		if (savedInstanceState != null)
		{
			// Restores the state written by onSaveInstanceState, key by key; readOnlyOverride is
			// not saved and is read again from resources.
			urls = savedInstanceState.getStringArrayList("_urls");
			summaries = savedInstanceState.getStringArrayList("_descriptions");

			accountName = savedInstanceState.getString("_accountname");
			this.authToken = savedInstanceState.getParcelable("_authtoken");
			if (this.authToken != null)
			{
				// Restored secrets are loaded with this activity as Context before use, on both
				// the auth token and the secret.
				authToken.load(this);
			}
			this.secret = savedInstanceState.getParcelable("_secret");
			if (this.secret != null)
			{
				secret.load(this);
			}
			url = savedInstanceState.getString("murl");
			this.readOnly = savedInstanceState.getBoolean("_ro");
			this.readOnlyOverride = "true".equals(getString(ResourceIds.readOnlyDefault));
			this.addressBooks = savedInstanceState.getBundle("_addressbooks");
			this.options = savedInstanceState.getBundle("_options");
			this.serverCertificate = CertificateUtils.decode(savedInstanceState.getString("_cert"));
		}
		else
		{
			// Defaults to the system HTTP proxy; a non-empty "http_proxy" extra switches to a
			// custom proxy with that host.
			this.options = new Bundle();
			this.options.putString("http_proxy_host", null);
			this.options.putString("proxy_type", "system_http_proxy");

			if (intent.getStringExtra("http_proxy") != null)
			{
				String host = intent.getStringExtra("http_proxy");

				if (!TextUtils.isEmpty(host))
				{
					this.options.putString("http_proxy_host", host);
					this.options.putString("proxy_type", "custom_http_proxy");
				}
			}
			this.readOnlyOverride = "true".equals(getString(ResourceIds.readOnlyDefault));
		}

		Log2.verbose(TAG, "proxy: " + AuthenticatorActivity.getProxyHost(this, options));

		// The proxy is applied to the WebView both before and after the authorization page starts
		// loading.
		ProxySetter.setProxy(this, webView, AuthenticatorActivity.getProxyHost(this, options));
		webView.setWebViewClient(new OAuthRedirectClient(this));
		webView.loadUrl(flowUrl);
		ProxySetter.setProxy(this, webView, AuthenticatorActivity.getProxyHost(this, options));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id)
		{
			case DLG_PROGRESS:
				// Cancelling the progress dialog goes to OAuthCancelListener.
				ProgressDialog progresser = new ProgressDialog(this);
				progresser.setMessage(getString(ResourceIds.progressMessage));
				progresser.setIndeterminate(true);
				progresser.setCancelable(true);
				progresser.setOnCancelListener(new OAuthCancelListener(this));
				dialog = progresser;
				break;

			case DLG_ERROR_401:
			case DLG_ERROR_IO_ERROR:
			case DLG_ERROR_NO_CARDDAV:
			case DLG_ERROR_NO_SUCH_COLLECTION:
				// All four error ids share one alert layout and differ only in the message
				// resource chosen by the inner switch.
				int idStr = 0;
				builder = new AlertDialog.Builder(this).setTitle(getString(ResourceIds.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert);
				switch (id)
				{
					case DLG_ERROR_401:
						idStr = ResourceIds.unauthorizedMessage;
						break;
					case DLG_ERROR_NO_CARDDAV:
						idStr = ResourceIds.noCarddavMessage;
						break;
					case DLG_ERROR_IO_ERROR:
						idStr = ResourceIds.ioErrorMessage;
						break;
					case DLG_ERROR_NO_SUCH_COLLECTION:
						idStr = ResourceIds.noSuchCollectionMessage;
						break;
				}
				dialog = builder.setMessage(idStr).setPositiveButton(android.R.string.ok, new OAuthDismissListener(this)).create();
				break;

			case DLG_ERROR_IO_ERROR_SSL:
				String textid = "";
				// This text stays when certificate is null; otherwise it is replaced with the
				// subject CN, issuer CN and SHA-1 fingerprint.
				textid = "Could not retrieve certificate.";
				if (this.certificate != null)
				{
					X509Certificate cert = this.certificate;
					if (cert != null)
					{
						textid = getString(ResourceIds.certificateSubjectLabel) + getCommonName(cert.getSubjectX500Principal()) + "\n\n"
								+ getString(ResourceIds.certificateIssuerLabel) + getCommonName(cert.getIssuerX500Principal()) + "\n\n"
								+ getString(ResourceIds.certificateFingerprintLabel) + getCertificateFingerprint(cert);
					}
				}
				// Yes goes to OAuthRetryListener and No to OAuthIgnoreListener; both receive this
				// activity.
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(ResourceIds.sslErrorTitle))
						.setMessage(getString(ResourceIds.sslErrorMessage) + textid).setPositiveButton(android.R.string.yes, new OAuthRetryListener(this))
						.setNegativeButton(android.R.string.no, new OAuthIgnoreListener(this)).create();
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time an error dialog is shown, so that links in its message text can be
		// followed.
		switch (id)
		{
			case DLG_ERROR_IO_ERROR:
			case DLG_ERROR_401:
			case DLG_ERROR_NO_CARDDAV:
			case DLG_ERROR_NO_SUCH_COLLECTION:
				TextView message = (TextView) dialog.findViewById(android.R.id.message);
				if (message != null)
				{
					message.setMovementMethod(LinkMovementMethod.getInstance());
					message.setLinksClickable(true);
				}
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys match the reads in onCreate. "_cert" is written only for a non-null certificate,
		// and the certificate is saved in its encoded string form.
		outState.putStringArrayList("_urls", urls);
		outState.putStringArrayList("_descriptions", summaries);
		outState.putString("murl", url);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_secret", this.secret);
		outState.putParcelable("_authtoken", this.authToken);
		outState.putBoolean("_ro", readOnly);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putBundle("_options", options);
		if (serverCertificate != null)
		{
			outState.putString("_cert", CertificateUtils.encode(serverCertificate));
		}
	}
}
