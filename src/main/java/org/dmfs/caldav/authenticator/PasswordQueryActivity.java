/*
 * Checks a CalDAV or webcal account's credentials for the password prompt it inherits, and stores
 * them once they are accepted. verifyCredentials reads the server URL and connection settings from
 * the account's user data and builds a client session. It then runs a request and turns the
 * outcome into an int code. handleErrorCode turns the certificate code (5) and the iCloud code
 * (116) into dialogs. The fields serverCertificate, untrustedCertificate and
 * noHostnameVerification carry state between these steps. A certificate that verifyCredentials
 * loads or that the user accepts is later pinned by storeCredentials.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.carddav.authenticator.PasswordQuery;
import org.dmfs.security.CertificateUtils;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.AndroidUserAgent;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.webcal.WebCalFeed;

/**
 * This activity inherits all the password query and credentials verify logic from PasswordQuery. It adds CalDAV specific methods for credentials
 * verification.
 *
 *
 */
public class PasswordQueryActivity extends PasswordQuery
{

	/**
	 * SHA1-hashes a certificate and returns the hash as a hex-string
	 *
	 * @param certificate
	 *            the certificate to hash
	 * @return the hash-code
	 */
	private static String sha1Fingerprint(X509Certificate certificate)
	{
		String sha1;

		try
		{
			// The digest bytes are written as hex joined by colons, the usual fingerprint format,
			// for the untrusted-certificate dialog.
			sha1 = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
			// An encoding or digest failure leaves the fingerprint empty, and the dialog still
			// shows the other details.
			sha1 = "";
		}

		return sha1;
	}

	/**
	 * Returns the concatenated common name values of the given principal.
	 */
	private static String commonName(X500Principal principal) {
		String name = principal.getName();
		// Splitting the name on commas, "CN=example.org,O=Example" yields "example.org". Several
		// CN parts are joined with no separator, and a "cN=" prefix is not matched.
		String[] testdd = name.split(",");
		String certName = "";
		for (String certName_element : testdd) {
			if (certName_element.startsWith("CN=")|| certName_element.startsWith("cn=") || certName_element.startsWith("Cn=")) {
				certName += certName_element.substring(3);
			}
		}
		return certName;
	}

	/**
	 * The session used to verify the credentials.
	 */
	private CalDavClient davSession = null;

	/**
	 * The server url as string. It is used to create {@link #davSession}.
	 */
	String serverUrl;

	/**
	 * The server certificate to trust.
	 */
	X509Certificate serverCertificate;

	/**
	 * The certificate we encountered and we don't trust
	 */
	X509Certificate untrustedCertificate;

	/**
	 * Loaded from the account in verifyCredentials and written back by storeCredentials, but only
	 * while a server certificate is known.
	 */
	boolean noHostnameVerification = false;

	@Override
	protected final void cancelRequest()
	{
		// Before any verification has run there is no session, and cancelling does nothing.
		if (davSession != null)
		{
			davSession.init();
		}
	}

	@Override
	protected final void handleErrorCode(final int code)
	{
		switch (code)
		{
			// Code 5 comes from verifyCredentials when certificate path validation failed and the
			// leaf certificate was captured in untrustedCertificate.
			case 5:
			{
				/*
				 * The certificate hasn't been verified. Show a dialog with detailed information on the certificate and ask the user whether to proceed.
				 */
				if (untrustedCertificate != null)
				{
					X509Certificate cert = untrustedCertificate;
					String certInfo = "";

					if (cert != null)
					{
						// The message lists the subject CN, the issuer CN and the SHA-1
						// fingerprint, so the user can judge the certificate before answering yes
						// or no.
						certInfo = getString(org.dmfs.caldav.lib.SyncConstants.certificateSubjectLabel) + commonName(cert.getSubjectX500Principal()) + "\n\n" + getString(org.dmfs.caldav.lib.SyncConstants.certificateIssuerLabel)
								+ commonName(cert.getIssuerX500Principal()) + "\n\n" + getString(org.dmfs.caldav.lib.SyncConstants.certificateFingerprintLabel)
								+ PasswordQueryActivity.sha1Fingerprint(cert);
					}

					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(org.dmfs.caldav.lib.SyncConstants.errorTitle))
							.setMessage(getString(org.dmfs.caldav.lib.SyncConstants.untrustedCertificateMessage) + certInfo).setPositiveButton(android.R.string.yes, new VerifyOnClickListener(this))
							.setNegativeButton(android.R.string.no, new DismissOnClickListener(this)).create().show();
				}
				break;
			}
			/*
			 * iCloud specific error
			 */
			case 116:
			{
				Log.i("xxxxxxxxxxxxxxxxxxxxxxxxx", "showing icloud error");
				TextView message = new TextView(this);
				message.setText(Html.fromHtml(getString(org.dmfs.caldav.lib.SyncConstants.icloudErrorMessage)));
				message.setMovementMethod(LinkMovementMethod.getInstance());
				// Eight density-independent pixels converted to pixels, so a density of 2.0 gives
				// 16 pixels of padding.
				int padding = (int) (8.0f * getResources().getDisplayMetrics().density);
				message.setPadding(padding, padding, padding, padding);

				// A TextView is used instead of setMessage so that the HTML links in the message
				// can be tapped, which the LinkMovementMethod allows.
				new AlertDialog.Builder(this).setTitle(getString(org.dmfs.caldav.lib.SyncConstants.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert).setView(message)
						.setPositiveButton(android.R.string.ok, new CancelOnClickListener(this)).create().show();

				break;
			}
		}
	}

	@Override
	protected final void storeCredentials(Account account, String password)
	{
		AccountManager accountManager = getAccountManager();

		String user = accountManager.getUserData(account, "USER");

		// The token type is read so the matching AuthMethod can load the old secret, and it is
		// written back unchanged below.
		String preferredAuthType = accountManager.getUserData(account, "authtoken_type");

		// Accounts without a stored token type fall back to the "password:" method.
		AuthMethod authenticatorFactory = AuthMethod.get(this, preferredAuthType == null ? "password:" : preferredAuthType);

		StoredSecret oldCredentials;

		try
		{
			// An IllegalArgumentException here is treated as "no stored secret", and the password
			// is then saved as plain user credentials.
			oldCredentials = authenticatorFactory.loadStoredSecret(this, account);
		}
		catch (IllegalArgumentException e)
		{
			oldCredentials = null;
		}

		StoredSecret newCredentials;

		/*
		 * Create the new secret with the updated password.
		 */
		if (oldCredentials instanceof ClientCertSecret)
		{
			// A client-certificate secret keeps its existing key alias and only the password is
			// replaced.
			newCredentials = new ClientCertSecret(this, user, password, ((ClientCertSecret) oldCredentials).getAlias(), null);
		}
		else
		{
			newCredentials = new UserCredentialsSecret(this, user, password, null);
		}

		// The account password holds the whole secret in its string form, not just the raw
		// password.
		accountManager.setPassword(account, newCredentials.toString());
		accountManager.setUserData(account, "authtoken_type", preferredAuthType);

		// serverCertificate is set either by decoding the stored CERT in verifyCredentials or when
		// the user accepts an untrusted certificate. Only then is it pinned.
		if (serverCertificate != null)
		{
			String certificateString = CertificateUtils.encode(serverCertificate);

			try
			{
				// Trust store errors are printed but do not stop the certificate from being
				// recorded in the account data below.
				TrustStore store = new TrustStore(this);
				store.addCertificate(serverCertificate).save();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			accountManager.setUserData(account, "CERT", certificateString);
			// The hostname-verification flag is saved together with the certificate, so the two
			// stay consistent for later connections.
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
		}
	}

	@Override
	protected final int verifyCredentials(Account account, String password)
	{
		AccountManager accountManager = getAccountManager();
		// These user data keys describe the connection. Missing boolean entries parse to false.
		serverUrl = accountManager.getUserData(account, "URL");
		final String cert = accountManager.getUserData(account, "CERT");
		final String authTokenType = accountManager.getUserData(account, "authtoken_type");
		noHostnameVerification = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));
		final String userAgent = accountManager.getUserData(account, "fake_user_agent");
		final boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		final String username = accountManager.getUserData(account, "USER");

		if (serverUrl.startsWith("http"))
		{
			davSession = new CalDavClient(serverUrl);
		}
		else if (serverUrl.startsWith("caldav"))
		{
			/*
			 * Map the caldav:// scheme to http.
			 */
			davSession = new CalDavClient(serverUrl.replaceFirst("caldav", "http"));
		}
		else if (serverUrl.startsWith("webcal"))
		{
			davSession = new WebCalFeed(this, serverUrl.replaceFirst("webcal", "http"));
		}

		davSession.setProxy(ProxyHelper.getProxyHost(this, account));

		// A user agent stored on the account overrides the default agent string from resources.
		if (!TextUtils.isEmpty(userAgent))
		{
			davSession.setUserAgent(userAgent, null);
		}
		else
		{
			davSession.setUserAgent(getString(org.dmfs.caldav.lib.SyncConstants.userAgent), new AndroidUserAgent(this));
		}

		try
		{
			final AuthMethod authenticatorFactory = AuthMethod.get(this, authTokenType == null ? "password:" : authTokenType);

			StoredSecret oldCredentials = null;

			try
			{
				oldCredentials = authenticatorFactory.loadStoredSecret(this, account);
				// A stored secret of any other type cannot take a new password, so code 3 is
				// returned before any network access.
				if (!(oldCredentials instanceof UserCredentialsSecret || oldCredentials instanceof ClientCertSecret))
				{
					/*
					 * The supplied credentials are incompatible with the credentials stored in this account. Hence, the operation will fail because we can't
					 * apply these credentials.
					 */
					return 3;
				}
			}
			catch (IllegalArgumentException e)
			{
				/*
				 * There are no old credentials.
				 */
				oldCredentials = null;
			}

			/*
			 * Create the new secret with the password we'd like to check.
			 */
			StoredSecret newCredentials;

			if (oldCredentials instanceof ClientCertSecret)
			{
				newCredentials = new ClientCertSecret(this, username, password, ((ClientCertSecret) oldCredentials).getAlias(), null);
			}
			else
			{
				newCredentials = new UserCredentialsSecret(this, username, password, null);
			}

			// The secret built from the password under test is turned into an auth handler. The
			// session is configured with it before any request runs.
			AuthHandler authHandler = authenticatorFactory.createRequestFromSecret(this, newCredentials).getAuthHandler(this);

			if (noHostnameVerification)
			{
				davSession.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			// The app's trust store is added so certificates pinned earlier are accepted.
			// "paranoid_tls" switches the session to strict SSL.
			davSession.setKeyStore(new TrustStore(this).keyStore);
			davSession.setStrictSsl(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));

			davSession.configure(authHandler);
			davSession.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), preemptiveAuth);

			/*
			 * If a certificate has already been pinned, try to authenticate using it. If it does not match, the authentication will fail.
			 */
			if (serverCertificate != null)
			{
				// A certificate already held in memory, from an earlier run or accepted by the
				// user, takes priority over the one stored on the account.
				davSession.addTrustedCertificate(serverCertificate);
			}
			else if (cert != null)
			{
				serverCertificate = CertificateUtils.decode(cert);
				davSession.addTrustedCertificate(serverCertificate);
			}

			// A webcal feed is only checked with checkServer. CalDAV sessions also load the
			// calendar resource.
			davSession.checkServer();
			if (!(davSession instanceof WebCalFeed))
			{
				// servers may answer OPTIONS without credentials, the PROPFIND on the calendar checks them
				davSession.loadCalendarResource();
			}
			// Code 0 means the server accepted the credentials.
			return 0;

		}
		catch (SSLException e)
		{
			/*
			 * The certificate hasn't been verified. Keep it, so the user can be asked whether to trust it.
			 */
			Throwable cause = e.getCause();

			// Code 5 is chosen only when the cause chain is SSLException, then
			// CertificateException, then CertPathValidatorException with a path. Its first
			// certificate is the server's own, which the dialog shows. Any other SSL failure gives
			// code 2.
			if (cause instanceof CertificateException)
			{
				cause = cause.getCause();

				if (cause instanceof CertPathValidatorException)
				{
					CertPath path = ((CertPathValidatorException) cause).getCertPath();

					if (path != null)
					{
						untrustedCertificate = (X509Certificate) path.getCertificates().get(0);

						if (untrustedCertificate != null)
						{

							return 5;
						}

					}
				}
			}

			return 2;

		}
		catch (ClientProtocolException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (UnauthorizedException e)
		{
			// Code 1 marks rejected credentials, as do DAV and auth errors from servers other than
			// iCloud.
			return 1;
		}
		catch (DavException e)
		{
			// On the iCloud CalDAV host, such failures give code 116, which shows the iCloud help
			// dialog in handleErrorCode.
			if (serverUrl.contains("caldav.icloud.com"))
			{
				return 116;
			}

			return 1;
		}
		catch (NoSuchAlgorithmException e)
		{
			// Code 3 covers local crypto and key store problems rather than server answers.
			return 3;
		}
		catch (AuthException e)
		{
			if (serverUrl.contains("caldav.icloud.com"))
			{
				return 116;
			}

			return 1;
		}
		catch (CertificateException e)
		{
			return 3;
		}
		catch (KeyStoreException e)
		{
			return 3;
		}

		return 2;
	}
}
