/*
 * Runs the setup screen that creates a CalDAV sync account, or updates the stored secret of an
 * existing one, from a server URL, user name, password and optional KeyChain client certificate.
 * onOkClick normalizes the URL, builds the secret and starts a CalDavDiscoveryThread while a
 * progress dialog shows. selectCalendars then opens MultiselectActivity, and onActivityResult
 * routes request code 2 (calendar choice), 1 (account name) and 3 (setup options) until
 * finishLogin writes the account, its calendars, task lists and sync schedule. The parallel
 * calendar lists, the options bundle and the secret are shared across these steps and are carried
 * through onSaveInstanceState and onRestoreInstanceState when the activity is recreated. Static
 * helpers remove the progress dialog and show one of the error or certificate dialogs.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.provider.CalendarContract;
import android.security.KeyChain;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.autodiscovery.LookupCallback;
import org.dmfs.android.info.HtmlAsset;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.StringResource;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.caldav.lib.Layouts;
import org.dmfs.caldav.lib.ResourceIdConstants;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.carddav.authenticator.ErrorMessageMatcher;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.PeriodicSyncs;
import org.dmfs.sync.SyncAuthorities;
import org.dmfs.tasks.TaskEventWriter;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.webcal.WebCalResource;

/**
 * Implements LookupCallback so that host lookups come back through onHostResolved, which shows or
 * hides the inline unknown-host error under the URL field.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements LookupCallback
{

	/**
	 * Tag used for logging.
	 */
	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * Scheme and fragment of this URI pick the secret in onOkClick: "password:" gives a
	 * UserCredentialsSecret and anything else a ClientCertSecret, with the realm taken from the
	 * fragment parameter "realm". iCloud URLs switch it to "mmeauthtoken:", and devices below API
	 * 14 switch it to "password:".
	 */
	Uri authTokenType;
	/**
	 * Setup options kept as string values such as "true" or "false". They are seeded from the
	 * "defaults" extra in onCreate, replaced as a whole by the SetupOptionsActivity result, and
	 * read in finishLogin.
	 */
	Bundle options;
	String serverUrl;
	String username;
	String password;
	/**
	 * Built in onOkClick; its toString value is what finishLogin stores as the account password.
	 */
	StoredSecret secret;
	/**
	 * KeyChain alias of the chosen client certificate; null when none is chosen. onPickClientCert
	 * clears it before opening the chooser.
	 */
	String certAlias;
	/**
	 * Non-null only when the bundled certificate could not be added to the trust store, or when
	 * one was restored from saved state; finishLogin then stores it as CERT.
	 */
	X509Certificate pinnedCertificate = null;
	/**
	 * Written as no_hostname_verification user data for new accounts; hostMismatch below is only
	 * saved and restored here.
	 */
	boolean noHostVerification = false;
	boolean hostMismatch = false;
	/**
	 * calendarNames, calendarUrls, calendarDescriptions and calendarColors share one index per
	 * calendar. selectedCalendars holds indexes that finishLogin compares with positions in
	 * calendarResources, so all these lists must keep the same order.
	 */
	ArrayList<String> calendarNames = new ArrayList<String>();
	ArrayList<String> calendarUrls = new ArrayList<String>();
	ArrayList<String> calendarDescriptions = new ArrayList<String>();
	ArrayList<Integer> selectedCalendars = new ArrayList<Integer>();
	ArrayList<Integer> calendarColors = new ArrayList<Integer>();
	String lastError = null;

	/**
	 * Every entry has alpha 0xFF, so each color is fully opaque; the table holds 27 colors.
	 */
	public final static int[] colorTable = { 0xFFC00000, 0xFF00C000, 0xFF0000C0, 0xFFC0C000, 0xFF00C0C0, 0xFFC000C0, 0xFF804000, 0xFF008040,
			0xFF400080, 0xFF800040, 0xFF408000, 0xFF004080, 0xFF800000, 0xFF008000, 0xFF000080, 0xFF808000, 0xFF800080, 0xFF008080, 0xFFFF0000,
			0xFF00FF00, 0xFF0000FF, 0xFFFF8000, 0xFF80FF00, 0xFF8000FF, 0xFFFF0080, 0xFF00FF80, 0xFF0080FF };

	/**
	 * Calendars found on the server. onActivityResult renames and recolors them, finishLogin turns
	 * them into calendars and task lists, and onSaveInstanceState casts the list to ArrayList to
	 * store it as parcelables.
	 */
	List<AbstractCalendarResource> calendarResources;

	// settings from server
	X509Certificate serverCertificate;

	// account parameters
	String accountName;

	// Dialog Id's
	private static final int DISCOVERY_DIALOG = 1;
	/**
	 * Ids passed to showDialog and built in onCreateDialog; the error ids also select the message
	 * text in getErrorMessage.
	 */
	private static final int ERROR_NETWORK_DIALOG = 2;
	private static final int ERROR_AUTH_DIALOG = 3;
	private static final int ERROR_IO_DIALOG = 4;
	private static final int CERTIFICATE_DIALOG = 5;
	private static final int ERROR_URI_DIALOG = 6;
	private static final int ERROR_ICLOUD_AUTH_DIALOG = 7;

	/**
	 * Obtained once in onCreate and used for adding the account, writing user data and password,
	 * and the duplicate-name check.
	 */
	private AccountManager accountManager;

	// View elements
	TextView errorText;
	EditText urlField;
	CheckBox useSslCheckBox;
	EditText usernameField;
	/**
	 * Read with getPassword in onOkClick, so the password is taken fresh on every OK click, also
	 * for existing accounts.
	 */
	private PasswordEdit passwordField;
	ImageButton pickCertButton;
	Button certButton;
	/**
	 * Enabled only while the user name field is not empty, and disabled by showError until
	 * hideError runs.
	 */
	View okButton;

	// mode switches
	boolean newAccount;

	/**
	 * Once true it stays true, because onActivityResult ORs in the "rw" result; it is stored as RO
	 * and passed to the name screen as "romessage".
	 */
	private boolean readOnly = false;
	/**
	 * Set to false when the user edited a color or name in the calendar list; finishLogin then
	 * writes sync_color_and_name as "false".
	 */
	private boolean updateColorOrName = true;
	/**
	 * Only carried through saved state here; on restore it is reloaded with load(this).
	 */
	private AuthToken authToken;

	/**
	 * Holds the most recently started discovery thread; startLogin replaces it on each call.
	 */
	Thread loginThread = null;

	/**
	 * True below API 14 and on API 16; in that case the client certificate button, picker and
	 * label are hidden.
	 */
	public final static boolean sslUnsupported = Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Layout and views are set up on every creation, while field values and option defaults
		// are only filled when there is no saved state.
		super.onCreate(savedInstanceState);

		accountManager = AccountManager.get(this);

		Intent intent = getIntent();

		serverUrl = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		// No "accountname" extra means a new account; an existing account keeps its URL locked and
		// only has its password and proxy settings updated in finishLogin.
		newAccount = (accountName == null);
		authTokenType = intent.getData();

		// set provider name
		Bundle providerDefaults = intent.getBundleExtra("defaults");
		if (providerDefaults != null)
		{
			String providerName = providerDefaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				// The provider name is inserted into the providerTitle format string, so the title
				// names the preset provider.
				setTitle(getString(SyncConstants.providerTitle, providerName));
			}
		}

		setContentView(Layouts.authenticator);

		this.errorText = (TextView) findViewById(ViewIds.errorText);
		this.urlField = (EditText) findViewById(ViewIds.url);
		this.useSslCheckBox = (CheckBox) findViewById(ViewIds.useSsl);
		this.usernameField = (EditText) findViewById(ViewIds.username);
		this.passwordField = (PasswordEdit) findViewById(ViewIds.password);

		TextView urlHint = (TextView) findViewById(ViewIds.urlHint);
		if (urlHint != null)
		{
			urlHint.setMovementMethod(LinkMovementMethod.getInstance());
			urlHint.setText(Html.fromHtml(getString(SyncConstants.urlHint)));
		}

		TextView passwordLabel = (TextView) findViewById(ViewIds.passwordLabel);
		passwordLabel.setText(getString(SyncConstants.passwordLabel));

		// With a preset URL, a provider name and hide_url equal to "true", the URL, SSL,
		// certificate and error views are hidden. Hiding errorText also skips the host check and
		// URL watcher set up further down.
		if (!TextUtils.isEmpty(this.serverUrl) && providerDefaults != null && !TextUtils.isEmpty(providerDefaults.getString("provider_name"))
				&& Boolean.parseBoolean(providerDefaults.getString("hide_url")))
		{
			this.urlField.setVisibility(View.GONE);
			this.findViewById(ViewIds.urlLabel).setVisibility(View.GONE);
			this.useSslCheckBox.setVisibility(View.GONE);
			this.findViewById(ViewIds.urlHint).setVisibility(View.GONE);
			this.errorText.setVisibility(View.GONE);
			((Button) this.findViewById(ViewIds.clientCertButton)).setVisibility(View.GONE);
			this.findViewById(ViewIds.pickClientCert).setVisibility(View.GONE);
			this.findViewById(ViewIds.clientCertLabel).setVisibility(View.GONE);

			// sign-up-link
			TextView signUpLink = (TextView) findViewById(ViewIds.signUpLink);
			// The sign-up link is only shown when the view exists and the intent carries a
			// non-empty "sign_up_link".
			String signUpLinkUrl = intent.getStringExtra("sign_up_link");
			if (signUpLink != null && !TextUtils.isEmpty(signUpLinkUrl))
			{
				signUpLink.setMovementMethod(LinkMovementMethod.getInstance());
				signUpLink.setText(Html.fromHtml(getString(SyncConstants.signUpLink, providerDefaults.getString("provider_name"), signUpLinkUrl)));
				signUpLink.setVisibility(View.VISIBLE);
			}
		}

		// On recreation these defaults are skipped, since onRestoreInstanceState supplies options,
		// user name and URL instead.
		if (savedInstanceState == null)
		{
			if (!TextUtils.isEmpty(this.serverUrl))
			{
				URI uri = URI.create(this.serverUrl);
				this.useSslCheckBox.setChecked(uri.getScheme().startsWith("https"));
				this.urlField.setText(serverUrl.toString());

				if (!this.newAccount)
				{
					// Existing accounts cannot change the server, so the URL and SSL controls are
					// locked.
					this.urlField.setEnabled(false);
					this.useSslCheckBox.setEnabled(false);
				}
			}

			// Each option below is only added when the provider defaults lack it, so provider
			// values take precedence over the built-in defaults.
			this.options = intent.getBundleExtra("defaults");
			if (this.options == null)
			{
				this.options = new Bundle();
			}

			if (!this.options.containsKey("fake_ios_user_agent"))
			{
				this.options.putString("fake_ios_user_agent", "false");
			}

			if (!this.options.containsKey("preemptive_auth"))
			{
				this.options.putString("preemptive_auth", getString(SyncConstants.preemptiveAuthDefault));
			}

			if (!this.options.containsKey("convergence_workaround"))
			{
				// Whatever ends up under convergence_workaround is written to the account as
				// "enforce_dtend" in finishLogin.
				if (this.options.containsKey("enforce_dtend"))
				{
					// map old enforce_dtend value to the new convergence_workaround
					this.options.putString("convergence_workaround", this.options.getString("enforce_dtend"));
				}
				else
				{
					this.options.putString("convergence_workaround", getString(SyncConstants.convergenceWorkaroundDefault));
				}
			}

			if (!this.options.containsKey("paranoid_tls"))
			{
				this.options.putString("paranoid_tls", "false");
			}

			// set default custom proxy
			this.options.putString("http_proxy_host", null);
			// The proxy is reset on every fresh start: no host and the default proxy type, unless
			// the intent carries a non-empty "http_proxy", which selects custom_http_proxy with
			// that host.
			this.options.putString("proxy_type", getString(SyncConstants.proxyTypeDefault));

			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxyHost = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(proxyHost))
				{
					this.options.putString("http_proxy_host", proxyHost);
					this.options.putString("proxy_type", "custom_http_proxy");
				}
			}

			this.username = intent.getStringExtra("username");
			this.password = intent.getStringExtra("password");

			// A preset user name fills the field; with a preset URL the focus moves to the
			// password, and with a preset provider the user name is locked as well.
			if (this.username != null)
			{
				this.usernameField.setText(username);

				if (!TextUtils.isEmpty(this.serverUrl))
				{
					this.passwordField.requestFocus();
					if (providerDefaults != null && !TextUtils.isEmpty(providerDefaults.getString("provider_name")))
					{
						this.usernameField.setEnabled(false);
					}
				}
			}

			if (password != null)
			{
				this.passwordField.setPassword(password);
			}

			// If the bundled certificate is saved to the trust store, pinnedCertificate is
			// cleared, so finishLogin writes no CERT user data. If saving throws, it stays set
			// and is stored with the account.
			String cert = getString(SyncConstants.pinnedCertificate);
			if (!TextUtils.isEmpty(cert))
			{
				// Only a non-empty pinnedCertificate resource is decoded; an empty one leaves the
				// field null.
				this.pinnedCertificate = CertificateUtils.decode(cert);
				try
				{
					// add certificate
					TrustStore trustStore = new TrustStore(this);
					trustStore.addCertificate(this.pinnedCertificate);
					trustStore.save();
					this.pinnedCertificate = null;
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (CertificateException e)
				{
					e.printStackTrace();
				}
				catch (KeyStoreException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// run HostVerification Test
		if (this.errorText.getVisibility() != View.GONE)
		{
			// The host check runs about 100 ms later on the UI handler, with the handler itself as
			// token so the posted task can be removed by that token.
			this.handler.postAtTime(this.delayedTask, this.handler, SystemClock.uptimeMillis() + 100);

			// start watching urlField
			this.urlField.addTextChangedListener(new CalDavUrlTextWatcher(this));
		}

		// Because sslUnsupported already covers every level below 14, this is true exactly when
		// sslUnsupported is false.
		if (Build.VERSION.SDK_INT >= 14 && !sslUnsupported)
		{
			certButton = (Button) findViewById(ViewIds.clientCertButton);
			// The button shows the chosen alias, or the no-client-certificate text when there is
			// none; the picker button is only enabled while an alias is set.
			certButton.setText(TextUtils.isEmpty(certAlias) ? getString(SyncConstants.noClientCertificate) : certAlias);

			pickCertButton = (ImageButton) findViewById(ViewIds.pickClientCert);
			pickCertButton.setEnabled(!TextUtils.isEmpty(certAlias));
			pickCertButton.setOnClickListener(new DropButtonListener(this));
		}
		else
		{
			certButton = (Button) findViewById(ViewIds.clientCertButton);
			certButton.setVisibility(View.GONE);

			findViewById(ViewIds.pickClientCert).setVisibility(View.GONE);
			this.findViewById(ViewIds.clientCertLabel).setVisibility(View.GONE);
		}

		okButton = findViewById(ViewIds.okButton);
		// Initial state of the OK button; textWatcher watches both fields after this.
		okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText().toString()));

		usernameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);

		TextView footerText = (TextView) findViewById(ViewIds.footer);
		if (footerText != null)
		{
			footerText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Maps the four error dialog ids and the iCloud id to their message strings; any other id,
	 * such as DISCOVERY_DIALOG, yields null.
	 */
	private String getErrorMessage(int what)
	{
		String errorText = null;
		switch (what)
		{
			case ERROR_NETWORK_DIALOG:
				errorText = getString(SyncConstants.errorNetwork);
				break;
			case ERROR_AUTH_DIALOG:
				errorText = getString(SyncConstants.errorAuth);
				break;
			case ERROR_IO_DIALOG:
				errorText = getString(SyncConstants.errorIo);
				break;
			case ERROR_URI_DIALOG:
				errorText = getString(SyncConstants.errorInvalidUrl);
				break;
			case ERROR_ICLOUD_AUTH_DIALOG:
				errorText = getString(SyncConstants.errorIcloudAuth);
				break;
		}
		return errorText;
	}

	/**
	 * Splits the principal name at commas and appends the value of every entry starting with
	 * "CN=", "cn=" or "Cn=". For example "CN=dav.example.com,O=Example" gives "dav.example.com",
	 * and a name without a CN entry gives "".
	 */
	private static String commonName(X500Principal principal)
	{
		String ret = "";

		String[] names = principal.getName().split(",");
		for (String entry : names)
		{
			if (entry.startsWith("CN=") || entry.startsWith("cn=") || entry.startsWith("Cn="))
			{
				ret += entry.substring(3);
			}
		}

		return ret;
	}

	/**
	 * Hex string of the SHA1 digest of the DER-encoded certificate, joined with ":"; any exception
	 * leaves the result as "".
	 */
	private static String certificateFingerprint(X509Certificate cert)
	{
		String ret = "";

		try
		{
			ret = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * showDialog caches each created dialog, so callers use removeDialog first when the content
	 * must be rebuilt from current fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Shows subject CN, issuer CN and SHA1 fingerprint of serverCertificate. Yes hands
			// over to CertificateAcceptClickListener, and No to NoOpAuthenticatorClickListener.
			case CERTIFICATE_DIALOG: {
				String message = "Could not retrieve certificate.";
				X509Certificate cert = null;
				if (this.serverCertificate != null)
				{
					cert = this.serverCertificate;
					message = "";
				}

				if (cert != null)
				{
					// get issuer & subject name
					String subject = commonName(cert.getSubjectX500Principal());
					String issuer = commonName(cert.getIssuerX500Principal());
					String signature = certificateFingerprint(cert);

					message = getString(SyncConstants.certificateSubject) + subject + "\n\n" + getString(SyncConstants.certificateIssuer) + issuer + "\n\n"
							+ getString(SyncConstants.certificateFingerprint) + signature;
				}

				Dialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(SyncConstants.certificateDialogTitle))
						.setMessage(getString(SyncConstants.certificateDialogMessage) + message).setPositiveButton(android.R.string.yes, new CertificateAcceptClickListener(this))
						.setNegativeButton(android.R.string.no, new NoOpAuthenticatorClickListener(this)).create();

				return dialog;
			}
			// Indeterminate and cancelable; cancelling it goes to CalDavDiscoveryCancelListener.
			case DISCOVERY_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(SyncConstants.discoveryProgress));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new CalDavDiscoveryCancelListener(this));

				return dialog;
			}
			// All four ids share one layout; the message comes from getErrorMessage, parsed as
			// HTML, with OK to dismiss and a neutral button to send the log.
			case ERROR_URI_DIALOG:
			case ERROR_IO_DIALOG:
			case ERROR_AUTH_DIALOG:
			case ERROR_NETWORK_DIALOG: {
				Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(SyncConstants.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(Html.fromHtml(getErrorMessage(id))).setPositiveButton(android.R.string.ok, new DismissClickListener(this))
						.setNeutralButton(SyncConstants.sendLog, new CalDavSendLogClickListener(this)).create();

				return dialog;
			}
			// Uses its own TextView with LinkMovementMethod so links in the message can be tapped,
			// unlike the plain setMessage dialogs above.
			case ERROR_ICLOUD_AUTH_DIALOG: {
				TextView tv = new TextView(this);
				tv.setText(Html.fromHtml(getErrorMessage(id)));
				tv.setMovementMethod(LinkMovementMethod.getInstance());

				// 8 dp converted to pixels, e.g. a density of 2.0 gives 16 px padding on each
				// side.
				int padding = (int) (8 * getResources().getDisplayMetrics().density);
				tv.setPadding(padding, padding, padding, padding);

				Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(SyncConstants.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert)
						.setView(tv).setPositiveButton(android.R.string.ok, new IgnoreClickListener(this))
						.setNeutralButton(SyncConstants.sendLog, new SendLogDialogListener(this)).create();

				return dialog;
			}
		}

		// Unknown ids produce no dialog.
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
		if (item.getItemId() == ViewIds.menuOptions)
		{
			// start preferences activity
			Intent intent = new Intent(this, SetupOptionsActivity.class);
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", this.options);
			// Request code 3 comes back to onActivityResult, which replaces options with the
			// edited bundle.
			this.startActivityForResult(intent, 3);

			return true;
		}
		else if (item.getItemId() == ViewIds.menuAbout)
		{
			// The about dialog is built from the about.html asset plus the about title string.
			InfoDialog i = new InfoDialog(this);
			i.init();
			i.add(HtmlAsset.fromAsset("about.html"));
			i.add(StringResource.fromId(SyncConstants.aboutTitle));
			i.show();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Starts the login with the entered data.
	 * 
	 * @param view
	 *            the clicked view
	 */
	public void onOkClick(View view)
	{

		// Only new accounts take URL and user name from the form; existing accounts keep the
		// values from the intent.
		if (this.newAccount)
		{
			// validate URL

			this.accountName = null; // set after the calendars have been selected

			// Returns null for an invalid URL, but "" for an empty field; "" passes this check and
			// is then stopped by the empty test below without any dialog.
			String url = getNormalizedUrl();
			if (url == null)
			{
				Log2.verbose(AuthenticatorActivity.TAG, "invalid url: " + url);

				this.showDialog(AuthenticatorActivity.ERROR_URI_DIALOG);
				return;
			}

			this.serverUrl = url;
			this.username = usernameField.getText().toString().trim();

		}

		// The password is read for new and existing accounts alike.
		this.password = this.passwordField.getPassword();

		// Nothing happens when user name or URL is empty, for example an existing account opened
		// without a "username" extra.
		if (!TextUtils.isEmpty(this.username) && !TextUtils.isEmpty(this.serverUrl))
		{

			// The progress dialog is shown before the secret is built and the thread starts; the
			// error helpers and selectCalendars remove it later.
			showDialog(AuthenticatorActivity.DISCOVERY_DIALOG);

			// create the secret
			if (serverUrl.startsWith("https://caldav.icloud.com"))
			{
				authTokenType = Uri.parse("mmeauthtoken:");
				secret = new UserCredentialsSecret(this, username, password, null);
			}
			else if (Build.VERSION.SDK_INT >= 14)
			{
				this.authTokenType = getIntent().getData();

				// The intent data is read again here, so a token type forced to iCloud by an
				// earlier click does not carry over to other URLs.
				if (this.authTokenType.toString().startsWith("password:"))
				{
					secret = new UserCredentialsSecret(this, username, password, new FragmentParameters(authTokenType.getEncodedFragment()).getParameter("realm"));
				}
				else
				{
					secret = new ClientCertSecret(this, username, password, certAlias, new FragmentParameters(authTokenType.getEncodedFragment())
							.getParameter("realm"));
				}
			}
			else
			{
				this.authTokenType = Uri.parse("password:");
				secret = new UserCredentialsSecret(this, username, password, new FragmentParameters(authTokenType.getEncodedFragment()).getParameter("realm"));
			}

			// This only sets the option; the user-agent string itself is chosen in finishLogin.
			if (this.serverUrl.startsWith("https://calendar.apple.com"))
			{
				// use the iOS user agent for calendar.apple.com
				this.options.putString("fake_ios_user_agent", "true");
			}
			// Discovery runs on its own thread, so this method returns at once.
			this.startLogin(serverUrl);
		}
	}

	/**
	 * The normalized URL gives host and port hints for the KeyChain chooser; when the URL is
	 * invalid, hostname stays null and port stays -1.
	 */
	@SuppressLint("NewApi")
	public void onPickClientCert(View v)
	{

		String url = getNormalizedUrl();

		String hostname = null;
		int port = -1;

		if (url != null)
		{

			Uri https = Uri.parse(url);

			hostname = https.getHost();
			port = https.getPort();
		}

		// get certificate from KeyChain
		certAlias = null;
		// Only RSA and DSA keys are offered in the chooser.
		KeyChain.choosePrivateKeyAlias(this, new AuthenticatorKeyChainAliasCallback(this), new String[] { "RSA", "DSA" }, null, hostname, port, null);

	}

	public final void startLogin(String url)
	{
		// Each call creates and starts a new thread for the given URL.
		this.loginThread = new CalDavDiscoveryThread(this, url);
		this.loginThread.start();
	}

	/**
	 * accountName, secret and authTokenType must be set before this runs; new accounts also need
	 * calendarResources and a non-empty calendarUrls list.
	 */
	final void finishLogin()
	{
		Log2.info(TAG, "finishLogin()");

		// Both flags are read once, so user data, created calendars and sync settings all follow
		// the same values.
		boolean tasksAvailable = isTasksAvailable(this);
		boolean autoSyncEnabled = isAutoSyncEnabled(this);

		// create account / setup sync
		Account account = new Account(this.accountName, getString(SyncConstants.accountType));

		Log2.info(TAG, "account created");

		if (this.newAccount)
		{
			// create account

			Bundle userData = new Bundle();

			// The first discovered calendar URL becomes the account URL; an empty calendarUrls
			// list makes get(0) throw IndexOutOfBoundsException.
			userData.putString("URL", this.calendarUrls.get(0));

			// The iOS user agent string is stored only when the option is "true"; otherwise the
			// key holds an empty string.
			userData.putString("fake_user_agent", Boolean.parseBoolean(this.options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0"
					: "");
			userData.putString("HOST", this.serverUrl);
			// PREEMPTIVEAUTH and enforce_dtend are only written when true, so the key is absent
			// rather than "false" otherwise.
			if (Boolean.parseBoolean(this.options.getString("preemptive_auth")))
			{
				userData.putString("PREEMPTIVEAUTH", "true");
			}

			if (Boolean.parseBoolean(this.options.getString("convergence_workaround")))
			{
				userData.putString("enforce_dtend", "true");
			}

			userData.putString("USER", this.username);
			userData.putString("VERSION", "1");
			userData.putString("RO", Boolean.toString(this.readOnly));

			if (this.pinnedCertificate != null)
			{
				userData.putString("CERT", CertificateUtils.encode(this.pinnedCertificate));
			}

			userData.putString("USER", username);
			userData.putString("PERIODICSYNC", "true");
			userData.putString("long_term_sync", "true");

			userData.putString("SYNCINTERVAL", getString(SyncConstants.syncInterval));
			userData.putString("long_term_sync_interval", getString(SyncConstants.longTermSyncInterval));
			userData.putString("SYNCRANGEPAST", getString(SyncConstants.syncRangePast));
			userData.putString("SYNCRANGEFUTURE", getString(SyncConstants.syncRangeFuture));
			userData.putString("long_term_sync_range_past", getString(SyncConstants.longTermSyncRangePast));
			userData.putString("long_term_sync_range_future", getString(SyncConstants.longTermSyncRangeFuture));
			userData.putString("sync_attendees", getString(SyncConstants.syncAttendees));
			userData.putString("authtoken_type", authTokenType.toString());

			Log2.info(TAG, "add account ");
			// The account is created with the secret string as password and the bundle as its
			// initial user data.
			accountManager.addAccountExplicitly(account, this.secret.toString(), userData);

			// Set additional User-Data:
			accountManager.setUserData(account, "URL", this.calendarUrls.get(0));

			accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(this.options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0"
					: "");
			accountManager.setUserData(account, "HOST", this.serverUrl);
			if (Boolean.parseBoolean(this.options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}

			if (Boolean.parseBoolean(this.options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}

			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(this.readOnly));

			if (this.pinnedCertificate != null)
			{
				String certString = CertificateUtils.encode(this.pinnedCertificate);
				accountManager.setUserData(account, "CERT", certString);
			}

			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");

			accountManager.setUserData(account, "SYNCINTERVAL", getString(SyncConstants.syncInterval));
			accountManager.setUserData(account, "long_term_sync_interval", getString(SyncConstants.longTermSyncInterval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(SyncConstants.syncRangePast));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(SyncConstants.syncRangeFuture));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(SyncConstants.longTermSyncRangePast));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(SyncConstants.longTermSyncRangeFuture));

			accountManager.setUserData(account, "authtoken_type", authTokenType.toString());
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(this.noHostVerification));
			// sync_color_and_name becomes "false" when the user edited colors or names, or the
			// resource flag is not "true"; otherwise the key is not written.
			if (!this.updateColorOrName || !Boolean.parseBoolean(getString(SyncConstants.syncColorAndName)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(SyncConstants.syncAttendees));

			// create calendars
			CalendarStore calendarStore = new CalendarStore(this, this.accountName, getString(SyncConstants.accountType));

			// create tasks lists
			TaskEventWriter taskStore = null;
			if (tasksAvailable)
			{
				// Task lists are only written when the tasks provider is available; the loop
				// guards each use with the same flag.
				taskStore = new TaskEventWriter(this, this.accountName, getString(SyncConstants.accountType));
			}

			for (int i = 0; i < this.calendarResources.size(); ++i)
			{

				AbstractCalendarResource calendar = this.calendarResources.get(i);
				boolean readOnly = false;

				String calendarUrl = calendar.getUri().toString();

				if (calendar instanceof CalDavCalendarResource)
				{
					calendarUrl = "caldav" + calendarUrl.substring(4);
					CalDavCalendarResource caldavCalendar = (CalDavCalendarResource) calendar;
					// A CalDAV calendar is read-only unless it grants write, write_content, all or
					// write_acl.
					if (!caldavCalendar.supportsPrivilege(Privilege.write) && !caldavCalendar.supportsPrivilege(Privilege.write_content)
							&& !caldavCalendar.supportsPrivilege(Privilege.all) && !caldavCalendar.supportsPrivilege(Privilege.write_acl))
					{
						// check read-only
						readOnly = true;
					}
				}
				else if (calendar instanceof WebCalResource)
				{
					// webcal calendars are saved and always stored read-only
					calendarUrl = "webcal" + calendarUrl.substring(4);
					((WebCalResource) calendar).save(this);
					readOnly = true;
				}

				// Calendars that support VEVENT, or hold only VTIMEZONE, become calendar entries;
				// index i in selectedCalendars decides whether each is marked selected.
				if (autoSyncEnabled && (calendar.supportsComponent(CalendarComponent.VEVENT) || calendar.isOnlyComponent(CalendarComponent.VTIMEZONE)))
				{
					calendarStore.insertCalendar(calendar.getDisplayName(), calendarUrl, calendar.getColor(), this.selectedCalendars.contains(i), readOnly);
				}

				// Same rule for task lists, with VTODO in place of VEVENT.
				if (tasksAvailable && (calendar.supportsComponent(CalendarComponent.VTODO) || calendar.isOnlyComponent(CalendarComponent.VTIMEZONE)))
				{
					taskStore.insertTaskList(calendar.getDisplayName(), calendarUrl, calendar.getColor(), this.selectedCalendars.contains(i));
				}
			}

			if (autoSyncEnabled)
			{
				calendarStore.flushBatches();
			}

			if (tasksAvailable)
			{
				taskStore.commit();
			}

			// The password is set again after all user data and calendars are written.
			accountManager.setPassword(account, this.secret.toString());

		}
		else
		{
			// Existing accounts only receive the new secret here, plus the proxy settings written
			// below.
			accountManager.setPassword(account, this.secret.toString());
		}

		// Both proxy values are written for new and existing accounts; http_proxy_host may be null
		// when no custom proxy is set.
		accountManager.setUserData(account, "proxy_type", this.options.getString("proxy_type"));
		accountManager.setUserData(account, "http_proxy_host", this.options.getString("http_proxy_host"));

		// enable/disable sync auto
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, autoSyncEnabled);
		// When sync is off, a negative value marks the account as of unknown syncability for that
		// authority instead of syncable.
		ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, autoSyncEnabled ? 1 : -1);

		// enable/disable sync auto
		ContentResolver.setSyncAutomatically(account, "org.dmfs.tasks", tasksAvailable);
		ContentResolver.setIsSyncable(account, "org.dmfs.tasks", tasksAvailable ? 1 : -1);

		Log2.info(TAG, "set sync auto");

		// result
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(SyncConstants.accountType));

		// setup sync intervals
		Bundle extras = new Bundle();
		// SYNC interval comes from a string resource, and Long.valueOf throws
		// NumberFormatException when it is not a number. The first call gets empty extras;
		// "sync_window" is added afterwards only for the long-term calendar sync.
		PeriodicSyncs.addPeriodicSyncs(account, Long.valueOf(getString(SyncConstants.syncInterval)), extras);

		if (autoSyncEnabled)
		{
			extras.putString("sync_window", "long_term");
			PeriodicSyncs.addPeriodicSyncsFor(account, Long.valueOf(getString(SyncConstants.longTermSyncInterval)), extras, CalendarContract.AUTHORITY);
		}

		// Hands the account name and type back to the AccountManager caller before the activity
		// finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(Activity.RESULT_OK, intent);

		Toast.makeText(this, getString(SyncConstants.accountCreated), Toast.LENGTH_LONG).show();

		Log2.info(TAG, "finish");

		// The next-steps text names the app and the providers that the CardDAV authenticator's
		// describeProviders lists for this account.
		NextStepsActivity.start(
				this,
				getString(SyncConstants.nextStepsTitle),
				getString(SyncConstants.nextStepsMessage, getString(SyncConstants.appName),
						org.dmfs.carddav.authenticator.AuthenticatorActivity.describeProviders(this, account)), account);

		finish();

	}

	/**
	 * Does nothing when discovery found no calendars, so the progress dialog stays until an error
	 * helper removes it.
	 */
	final void selectCalendars()
	{

		if (this.calendarResources.size() > 0)
		{
			// we don't need the dialog anymore
			removeDialog(DISCOVERY_DIALOG);

			// choose a list of calendars to sync
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);

			// The forward button reads finish when the account name is chosen automatically, since
			// no name screen follows.
			intent.putExtra("title", getString(SyncConstants.selectCalendarsTitle));
			intent.putExtra("back", getString(SyncConstants.backLabel));
			intent.putExtra("next", (Boolean.parseBoolean(getString(SyncConstants.autoAccountName)) ? getString(SyncConstants.finishLabel) : getString(SyncConstants.nextLabel)));

			intent.putExtra("multiselect", true); // enable multiselection
			intent.putExtra("allowmodify", true); // allow to change the data and return it
			intent.putExtra("editcolor", true); // show color editor on longpress
			intent.putExtra("showsummary", true); // enable summary field
			intent.putExtra("showcolors", true); // show a color patch
			intent.putExtra("minsel", 1); // at least one calendar must be selected to proceed
			intent.putExtra("select_all", Boolean.parseBoolean(getString(SyncConstants.selectAllCalendars)));

			intent.putStringArrayListExtra("names", this.calendarNames);
			// Passes the current selection as preselected keys; the result comes back as request
			// code 2.
			intent.putIntegerArrayListExtra("keys", this.selectedCalendars);
			intent.putIntegerArrayListExtra("colors", this.calendarColors);
			intent.putStringArrayListExtra("summaries", this.calendarDescriptions);

			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Every result is logged to the file "1-setup2" with immediate flush, and the finally block
	 * closes that log for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			Log2.openLogFile(this, "1-setup2", true);
			Log2.setImmediateFlush();
			Log2.setFileLevel(2);
			Log2.info(TAG, "activity result log:");
		}
		catch (IOException e)
		{
			Log2.errorWithThrowable(TAG, "couldn't open log file", e);
		}
		try
		{
			// Request code 1 is the GetAccountNameActivity result.
			if (requestCode == 1)
			{
				try
				{
					if (resultCode == Activity.RESULT_OK)
					{
						// account name set

						this.accountName = data.getStringExtra("aname");
						// A missing "rw" extra counts as true, so readOnly then becomes true.
						this.readOnly = this.readOnly || data.getBooleanExtra("rw", true);

						// create account
						finishLogin();
					}
					else
					{
						// back pressed
						selectCalendars();
					}

				}
				catch (Exception e)
				{
					// On any exception the whole setup log is read and shown as an error report
					// notification, and the activity finishes without creating the account.
					Log2.verboseWithThrowable(TAG, "Exception", e);

					try
					{
						InputStream stream = Log2.openLogInput(this, "1-setup2.log");

						ByteArrayOutputStream os = new ByteArrayOutputStream();

						// Reads in 64 KiB chunks until read returns 0 or -1.
						int l = 65536;
						byte[] buf = new byte[l];
						int n = stream.read(buf, 0, l);
						while (n > 0)
						{
							os.write(buf, 0, n);
							n = stream.read(buf, 0, l);
						}

						stream.close();

						ErrorReportBuilder errorDialog = new ErrorReportBuilder(this);
						errorDialog.setTitle("Log 1-setup2.log");
						errorDialog.setMessage(os.toString());
						errorDialog.showNotification(false);
					}
					catch (FileNotFoundException e1)
					{
						e.printStackTrace();
					}
					catch (IOException e1)
					{
						e.printStackTrace();
					}
					finish();
				}
			}
			else if (requestCode == 2)
			{
				// choose calendars to sync
				if (resultCode == RESULT_OK)
				{
					try
					{
						// Names, keys and colors are replaced by the returned lists; calendarUrls
						// and descriptions keep their old values.
						this.calendarNames = data.getStringArrayListExtra("names");
						this.selectedCalendars = data.getIntegerArrayListExtra("keys");
						this.calendarColors = data.getIntegerArrayListExtra("colors");

						this.updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);

						// update calendar list
						for (AbstractCalendarResource calendar : this.calendarResources)
						{
							String calendarUrl = calendar.getUri().toString();
							// find calendar the list
							for (int i = this.calendarUrls.indexOf(calendarUrl); i >= 0; i = this.calendarUrls.indexOf(calendarUrl))
							{
								calendar.setColor(this.calendarColors.get(i));
								calendar.setDisplayName(this.calendarNames.get(i));
								break;
							}
						}

						this.showDialog(DISCOVERY_DIALOG);

						this.removeDialog(DISCOVERY_DIALOG);

						Log2.info(TAG, "login succeded");

						URI uri = URI.create(this.serverUrl);

						if (TextUtils.isEmpty(this.accountName))
						{
							// use a default account name
							if (!this.username.contains("@"))
							{
								if (!TextUtils.isEmpty(getString(SyncConstants.accountDomain)))
								{
									this.accountName = username + "@" + getString(SyncConstants.accountDomain);
								}
								else
								{
									this.accountName = username + "@" + uri.getHost();
								}
							}
							else
							{
								this.accountName = username;
							}
						}

						// ask for the account name unless it is chosen automatically
						if (!Boolean.parseBoolean(getString(SyncConstants.autoAccountName)))
						{
							Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);

							intent.putExtra("aname", accountName);
							intent.putExtra("atype", getString(SyncConstants.accountType));
							intent.putExtra("rw", false); // is write access available?
							// "rw" is always sent as false, while "romessage" carries the current
							// readOnly value.
							intent.putExtra("romessage", this.readOnly);

							startActivityForResult(intent, 1);
						}
						else if (!accountExists(accountName, getString(SyncConstants.accountType)))
						{
							finishLogin();
						}
						else
						{
							// With an automatic name that already exists, setup ends without
							// touching the existing account.
							Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
							finish();
						}
					}
					catch (Exception e)
					{
						Log2.verboseWithThrowable(TAG, "Exception", e);

						try
						{
							InputStream stream = Log2.openLogInput(this, "1-setup2.log");

							ByteArrayOutputStream os = new ByteArrayOutputStream();

							int l = 65536;
							byte[] buf = new byte[l];
							int n = stream.read(buf, 0, l);
							while (n > 0)
							{
								os.write(buf, 0, n);
								n = stream.read(buf, 0, l);
							}

							stream.close();

							ErrorReportBuilder errorDialog = new ErrorReportBuilder(this);
							errorDialog.setTitle("Log 1-setup2.log");
							errorDialog.setMessage(os.toString());
							errorDialog.showNotification(false);
						}
						catch (FileNotFoundException e1)
						{
							e.printStackTrace();
						}
						catch (IOException e1)
						{
							e.printStackTrace();
						}
						finish();
					}
				}
			}
			else
			{
				try
				{
					// setup options were changed and returned
					if (requestCode == 3 && resultCode == Activity.RESULT_OK)
					{
						// get preferences and use these for client creation
						this.options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
					}
				}
				catch (Exception e)
				{
					Log2.verboseWithThrowable(TAG, "Exception", e);

					try
					{
						InputStream stream = Log2.openLogInput(this, "1-setup2.log");

						ByteArrayOutputStream os = new ByteArrayOutputStream();

						int l = 65536;
						byte[] buf = new byte[l];
						int n = stream.read(buf, 0, l);
						while (n > 0)
						{
							os.write(buf, 0, n);
							n = stream.read(buf, 0, l);
						}

						stream.close();

						ErrorReportBuilder errorDialog = new ErrorReportBuilder(this);
						errorDialog.setTitle("Log 1-setup2.log");
						errorDialog.setMessage(os.toString());
						errorDialog.showNotification(false);
					}
					catch (FileNotFoundException e1)
					{
						e.printStackTrace();
					}
					catch (IOException e1)
					{
						e.printStackTrace();
					}
					finish();
				}
			}
		}
		finally
		{
			try
			{
				// Closing runs whatever branch ran above, including after finish().
				Log2.closeLogFile();
			}
			catch (IOException e)
			{
				Log2.errorWithThrowable(TAG, "couldn't close log file", e);
			}
		}
	}

	/**
	 * Builds the server URL from the field: placeholders are resolved, a scheme is added and the
	 * form is checked. Returns "" for an empty field and null when the result is not an accepted
	 * host form.
	 */
	public String getNormalizedUrl()
	{
		String url = this.urlField.getText().toString().trim();

		if (0 == url.length())
		{
			url = "";
		}
		else
		{
			// replace variables if present
			Intent intent = getIntent();
			String intentUrl = intent.getStringExtra("url");

			// check if url was not complete in the first place
			if (intentUrl == null || Uri.parse(intentUrl).getHost() == null)
			{

				// find variables in the URL
				String parsedUrl = ErrorMessageMatcher.INSTANCE.getErrorMessage(this, url);
				if (parsedUrl != null)
				{
					url = parsedUrl;
				}
			}

			// replace username placeholders
			if (url.contains("@@@@@:"))
			{
				String username = this.usernameField.getText().toString().trim();
				try
				{
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@", URLEncoder.encode(username.toLowerCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@", URLEncoder.encode(username.toUpperCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME:@@@@@", URLEncoder.encode(username, "UTF-8"));

					// The local part is everything before the last "@"; a name without "@" is used
					// whole.
					int addrSpec = username.lastIndexOf('@');
					if (addrSpec >= 0)
					{
						username = username.substring(0, addrSpec);
					}

					url = url.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@", URLEncoder.encode(username.toLowerCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@", URLEncoder.encode(username.toUpperCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@", URLEncoder.encode(username, "UTF-8"));
				}
				catch (Exception e)
				{
					// After an encoding failure the URL keeps any replacements made so far.
					Log2.verboseWithThrowable(TAG, "could not process username", e);
				}
			}

			if (!(url.startsWith("http://") || url.startsWith("https://")))
			{
				url = (useSslCheckBox.isChecked() ? "https://" : "http://") + url;
			}

			// Accepted are letter, digit and hyphen host labels with optional port and path, or
			// hosts that isIpv4Host or isIpv6Host accept; anything else, such as a host with "_"
			// that does not resolve, yields null.
			if (url.matches("(http(s?)://)?(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]+))(:\\d+)?(/.*)?") || isIpv4Host(url) || isIpv6Host(url))
			{
				try
				{
					if (URI.create(url).getHost() == null)
					{
						// check if there's an IPv4 address and fix it
						Matcher matcher = hostFixPattern.matcher(url);
						if (matcher.find())
						{
							url = matcher.replaceFirst("$1$3$4$5$6");
							Log2.verbose(TAG, "fixed URL: " + url);
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					// escape the URL
					url = Uri.encode(url, ":/.%");
				}
			}
			else
			{
				url = null;
			}
		}

		return url;
	}

	/**
	 * True when URI.create finds a host and getByName, reached through Inet4Address, resolves it;
	 * this may need a name lookup. No host, an UnknownHostException or any RuntimeException gives
	 * false.
	 */
	private static boolean isIpv4Host(String url)
	{
		try
		{
			String hostname = URI.create(url).getHost();
			if (hostname != null)
			{
				Inet4Address.getByName(hostname);
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			// URI was not valid
			return false;
		}

		return false;
	}

	/**
	 * Same steps as isIpv4Host, with getByName reached through Inet6Address.
	 */
	private static boolean isIpv6Host(String url)
	{
		try
		{
			String hostname = URI.create(url).getHost();
			if (hostname != null)
			{
				Inet6Address.getByName(hostname);
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			// URI was not valid
			return false;
		}

		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Everything the setup steps share is saved so that the flow can continue after
		// recreation.
		super.onSaveInstanceState(outState);

		// save state
		outState.putBundle("_options", options);
		outState.putStringArrayList("_urls", this.calendarUrls);
		outState.putStringArrayList("_names", this.calendarNames);
		outState.putIntegerArrayList("_colors", this.calendarColors);
		outState.putStringArrayList("_descriptions", this.calendarDescriptions);
		outState.putIntegerArrayList("_selected", this.selectedCalendars);

		outState.putString("murl", this.serverUrl);

		// The cast needs calendarResources to be an ArrayList of parcelables; a null list is
		// stored as null.
		outState.putParcelableArrayList("_caldata", (ArrayList<? extends android.os.Parcelable>) this.calendarResources);
		outState.putBoolean("_update_color_or_names", this.updateColorOrName);

		outState.putBoolean("_noHostVerification", this.noHostVerification);
		outState.putBoolean("_HostMismatch", this.hostMismatch);

		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);

		outState.putString("_user", this.username);
		outState.putString("_accountname", this.accountName);
		outState.putParcelable("_authtokentype", this.authTokenType);
		outState.putString("_alias", this.certAlias);
		// The certificate is stored encoded and only when set.
		if (this.pinnedCertificate != null)
		{
			outState.putString("_cert", CertificateUtils.encode(this.pinnedCertificate));
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Runs after onCreate, so these values override the defaults onCreate set.
		super.onRestoreInstanceState(savedInstanceState);

		this.options = savedInstanceState.getBundle("_options");
		// A missing options bundle is replaced by an empty one so later getString calls have a
		// bundle to read.
		if (this.options == null)
		{
			this.options = new Bundle();
		}
		this.calendarUrls = savedInstanceState.getStringArrayList("_urls");
		this.calendarNames = savedInstanceState.getStringArrayList("_names");
		this.calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		this.calendarDescriptions = savedInstanceState.getStringArrayList("_descriptions");
		this.selectedCalendars = savedInstanceState.getIntegerArrayList("_selected");
		this.username = savedInstanceState.getString("_user");

		this.serverUrl = savedInstanceState.getString("murl");

		// get calendar info data
		this.calendarResources = savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);

		this.certAlias = savedInstanceState.getString("_alias");
		this.accountName = savedInstanceState.getString("_accountname");
		this.authTokenType = savedInstanceState.getParcelable("_authtokentype");
		this.authToken = savedInstanceState.getParcelable("_authtoken");
		this.noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
		this.hostMismatch = savedInstanceState.getBoolean("_HostMismatch");
		// Restored secrets and tokens are reloaded through load(this) before they are used again.
		if (this.authToken != null)
		{
			this.authToken.load(this);
		}

		this.secret = savedInstanceState.getParcelable("_secret");
		if (this.secret != null)
		{
			this.secret.load(this);
		}

		this.pinnedCertificate = CertificateUtils.decode(savedInstanceState.getString("_cert"));
	}

	private final TextWatcher textWatcher = new TextEnableWatcher(this);

	/**
	 * Created with the activity on the UI thread, so delayedTask runs on that thread.
	 */
	Handler handler = new Handler();
	boolean started = false;

	/**
	 * Posted once from onCreate to start the host check of the URL field.
	 */
	Runnable delayedTask = new CalDavHostLookupRunnable(this);

	public void clickUseSsl(View v)
	{
		String url = this.urlField.getText().toString().trim();
		boolean ssl = this.useSslCheckBox.isChecked();

		if (url.startsWith("http:") && ssl)
		{
			this.urlField.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !ssl)
		{
			this.urlField.setText(url.replaceFirst("https:", "http:"));
		}

		this.certButton.setVisibility(ssl && !AuthenticatorActivity.sslUnsupported ? View.VISIBLE : View.GONE);

		this.findViewById(ViewIds.clientCertLabel).setVisibility(ssl && !AuthenticatorActivity.sslUnsupported ? View.VISIBLE : View.GONE);
		this.findViewById(ViewIds.pickClientCert).setVisibility(ssl && !AuthenticatorActivity.sslUnsupported ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns if the tasks content provider is enabled and available
	 */
	public static boolean isTasksAvailable(Context context)
	{
		// Boolean.parseBoolean counts only "true", ignoring case, so any other resource value
		// turns tasks off even when the provider exists.
		return Boolean.parseBoolean(context.getString(SyncConstants.tasksEnabled)) && SyncAuthorities.hasContentProvider(context, "org.dmfs.tasks");
	}

	/**
	 * Returns if the auto sync option is enabled/visible
	 */
	public static boolean isAutoSyncEnabled(Context context)
	{
		// Only the text "true", ignoring case, enables calendar sync.
		return Boolean.parseBoolean(context.getString(SyncConstants.calendarSyncEnabled));
	}

	/**
	 * Returns true if an account with accountName and accountType exists in the {@link AccountManager}
	 * 
	 * @param accountName
	 *            the account name
	 * @param accountType
	 *            the account type
	 * @return true if the account exists
	 */
	private boolean accountExists(String accountName, String accountType)
	{
		// Names are compared exactly, so a name that differs only in case counts as a different
		// account.
		Account[] accounts = accountManager.getAccountsByType(accountType);
		for (Account account : accounts)
		{
			if (account.name.equals(accountName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Group 1 keeps an optional "://", groups 3 to 6 keep the four numbers with leading zeros
	 * dropped.
	 */
	private final static Pattern hostFixPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

	/**
	 * Group 1 captures everything after the first "mailto:".
	 */
	final static Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

	@Override
	public void onHostResolved(String host, InetAddress address)
	{
		// check if the url is still valid
		String serverUrl = getNormalizedUrl();

		// Results are only applied when the host still matches the current URL, so lookups for
		// older text are ignored. A null address shows the unknown-host error and disables OK; a
		// resolved address hides it.
		if (address == null && !TextUtils.isEmpty(serverUrl) && host.equals(Uri.parse(serverUrl).getHost()))
		{
			// URL definitely wrong, prompt
			showError(getString(SyncConstants.errorUnknownHost));
		}
		else if (!TextUtils.isEmpty(serverUrl) && host.equals(Uri.parse(serverUrl).getHost()))
		{
			hideError();
		}
	}

	/**
	 * Checks if this server supports the feature given in the authenticator
	 */
	public boolean validateServer(CalDavClient client) throws IOException
	{
		// An empty required header means every server passes without contacting it.
		String validateFeature = getString(SyncConstants.requiredServerHeader);

		if (TextUtils.isEmpty(validateFeature) || client.getHeaderValue(validateFeature) != null)
		{
			return true;
		}

		// Only when the header was not already seen does checkServer run, and the header must be
		// present afterwards; IOException goes to the caller.
		return client.checkServer() && client.getHeaderValue(validateFeature) != null;
	}

	/**
	 * Hides the error and enables the ok button
	 */
	public void hideError()
	{
		// INVISIBLE keeps the error line's space in the layout, so the form does not shift when
		// errors come and go.
		this.errorText.setVisibility(View.INVISIBLE);
		this.okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText().toString()));
	}

	/**
	 * Shows an error with the given text and disables the ok button
	 * 
	 * @param text
	 *            the error text
	 */
	public void showError(String text)
	{
		// OK stays disabled until hideError runs after a successful lookup.
		this.errorText.setText(text);
		this.errorText.setVisibility(View.VISIBLE);
		this.okButton.setEnabled(false);
	}

	static void showLoginError(AuthenticatorActivity activity)
	{
		try
		{
			// Any exception while swapping the dialogs is swallowed, so this never throws to its
			// caller.
			activity.removeDialog(DISCOVERY_DIALOG);
			activity.showDialog(ERROR_NETWORK_DIALOG);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	static void showAuthError(AuthenticatorActivity activity)
	{
		try
		{
			// Same dialog swap as showLoginError; the iCloud dialog is chosen when the server URL
			// contains "caldav.icloud.com".
			activity.removeDialog(DISCOVERY_DIALOG);
			Log2.info(TAG, "unauthorized");
			// An existing account gets the same error dialog; the entered secret is not stored.
			activity.showDialog(activity.serverUrl != null && activity.serverUrl.contains("caldav.icloud.com") ? ERROR_ICLOUD_AUTH_DIALOG
					: ERROR_AUTH_DIALOG);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	static void showCertificateError(AuthenticatorActivity activity)
	{
		// Removing the cached certificate dialog first makes onCreateDialog rebuild it from the
		// current serverCertificate.
		activity.removeDialog(DISCOVERY_DIALOG);
		activity.removeDialog(CERTIFICATE_DIALOG);
		activity.showDialog(CERTIFICATE_DIALOG);
	}

	static void showFailure(AuthenticatorActivity activity)
	{
		// Unlike showLoginError and showAuthError, exceptions from the dialog calls reach the
		// caller.
		activity.removeDialog(DISCOVERY_DIALOG);
		activity.showDialog(ERROR_IO_DIALOG);
	}
}
