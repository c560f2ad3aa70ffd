package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavSecurityException;
import org.dmfs.security.CertificateUtils;

public class PasswordQueryActivity extends PasswordQuery
{
	private CardDavClient davClient = null;

	X509Certificate trustedCertificate = null;

	X509Certificate untrustedCertificate;

	String serverUrl;
	boolean skipHostnameVerification = false;


	private static String sha1Fingerprint(X509Certificate cert)
	{
		String fingerprint = "";
		try
		{
			fingerprint = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (final Exception e)
		{
			// do nothing here, fingerprint will be empty
		}

		return fingerprint;
	}


	/**
	 * Returns the common name (CN) of a X500Principal. If the X500Principal doesn't contain a CN this methods returns an empty String.
	 * 
	 * @param subjectX500Principal
	 * @return The CN or an empty String.
	 */
	private static String commonName(X500Principal subjectX500Principal)
	{
		final String principal = subjectX500Principal.getName();
		final String cn[] = principal.split(",");
		String commonName = "";
		for (String c : cn)
		{
			if (c.startsWith("CN=") || c.startsWith("cn=") || c.startsWith("Cn="))
			{
				commonName += c.substring(3);
			}
		}
		return commonName;
	}


	@Override
	protected final void cancelRequest()
	{
		if (davClient != null)
		{
			davClient.shutdown();
		}
	}


	@Override
	protected final void handleErrorCode(int error)
	{
		if (error == 5) // untrusted certificate
		{
			if (untrustedCertificate != null)
			{
				final X509Certificate cert = untrustedCertificate;

				// get certificate information
				String message = "";
				if (cert != null)
				{
					final String sn = commonName(cert.getSubjectX500Principal());
					final String in = commonName(cert.getIssuerX500Principal());
					final String fp = sha1Fingerprint(cert);
					message = getString(ResourceIds.certificate_subject) + sn + "\n\n" + getString(ResourceIds.certificate_issuer) + in + "\n\n"
						+ getString(ResourceIds.certificate_fingerprint) + fp;
				}

				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(ResourceIds.alert_title))
					.setMessage(getString(ResourceIds.untrusted_certificate) + message)
					.setPositiveButton(android.R.string.yes, new PasswordRetryClickListener(this))
					.setNegativeButton(android.R.string.no, new PasswordDismissClickListener(this)).create().show();
			}
		}
		else if (error == 116) // iCloud hint
		{
			TextView message = new TextView(this);
			message.setText(Html.fromHtml(getString(ResourceIds.icloud_hint)));
			message.setMovementMethod(LinkMovementMethod.getInstance());
			int padding = (int) (8 * getResources().getDisplayMetrics().density);
			message.setPadding(padding, padding, padding, padding);
			new AlertDialog.Builder(PasswordQueryActivity.this).setTitle(getString(ResourceIds.alert_title)).setIcon(android.R.drawable.ic_dialog_alert)
				.setView(message).setPositiveButton(android.R.string.ok, new PasswordActivityNoOpListener(PasswordQueryActivity.this)).create().show();
		}
	}


	/**
	 * Store the credentials and, if a certificate has been accepted, the certificate.
	 * 
	 * @param account
	 *            The {@link Account} for which to store the credentials.
	 * @param password
	 *            The password to store.
	 */
	@Override
	protected final void storeCredentials(Account account, String password)
	{
		final AccountManager accountManager = getAccountManager();
		final String userName = accountManager.getUserData(account, "USER");
		final String authTokenType = accountManager.getUserData(account, "authtoken_type");

		// load the current secret of the account
		final AuthMethod secretStore = AuthMethod.get(this, authTokenType == null ? "password:" : authTokenType);

		final StoredSecret oldSecret = secretStore.loadStoredSecret(this, account);
		StoredSecret secret = null;
		String newAuthTokenType = authTokenType;
		if (oldSecret instanceof ClientCertSecret)
		{
			// don't replace the client certificate in the secret
			secret = new ClientCertSecret(this, userName, password, ((ClientCertSecret) oldSecret).getAlias(), null);
			newAuthTokenType = "clientcert:";
		}
		else
		{
			secret = new UserCredentialsSecret(this, userName, password, null);
		}

		// store the secret
		accountManager.setPassword(account, secret.toString());

		// store the auth token type
		accountManager.setUserData(account, "authtoken_type", newAuthTokenType);

		if (trustedCertificate != null)
		{
			// remember the certificate with the account
			final String fingerprint = CertificateUtils.encode(trustedCertificate);
			try
			{
				new TrustStore(this).addCertificate(trustedCertificate).save();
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
			accountManager.setUserData(account, "CERT", fingerprint);
			// remember if hostname verification should be used or not
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(skipHostnameVerification));
		}

	}


	@Override
	protected final int verifyCredentials(Account account, String password)
	{
		final AccountManager accountManager = getAccountManager();
		serverUrl = accountManager.getUserData(account, "URL");
		final String fingerprint = accountManager.getUserData(account, "CERT");
		final String authTokenType = accountManager.getUserData(account, "authtoken_type");
		skipHostnameVerification = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));
		final boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		final String userName = accountManager.getUserData(account, "USER");

		davClient = new CardDavClient(serverUrl);

		davClient.setProxy(ProxyHelper.getProxyHost(this, account));

		try
		{
			final AuthMethod secretStore = AuthMethod.get(this, authTokenType == null ? "password:" : authTokenType);

			final StoredSecret oldSecret = secretStore.loadStoredSecret(this, account);

			final StoredSecret newSecret;

			if (oldSecret instanceof ClientCertSecret)
			{
				// don't replace the client certificate in the secret
				newSecret = new ClientCertSecret(this, userName, password, ((ClientCertSecret) oldSecret).getAlias(), null);
			}
			else if (oldSecret instanceof UserCredentialsSecret)
			{
				newSecret = new UserCredentialsSecret(this, userName, password, null);
			}
			else
			{
				return 3;
			}

			// get and configure an authentication handler that actually performs the authentication
			final AuthHandler authHandler = secretStore.createRequestFromSecret(this, newSecret).getAuthHandler(this);

			// disable host name verification if requested for this account
			if (skipHostnameVerification)
			{
				davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			// use the app's trust store
			davClient.setKeyStore(new TrustStore(this).keyStore);
			davClient.setStrictSsl(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
			davClient.configure(authHandler);
			davClient.setAuthSchemeFactory(authHandler.getAuthSchemeFactory(), preemptiveAuth);
			if (trustedCertificate != null)
			{
				// add that trusted certificate
				davClient.addTrustedCertificate(trustedCertificate);
			}
			else if (fingerprint != null)
			{
				trustedCertificate = CertificateUtils.decode(fingerprint);
				davClient.addTrustedCertificate(trustedCertificate);
			}

			// the following instructions throw an exception in case the settings are wrong; servers may answer OPTIONS without credentials, the
			// PROPFIND on the address book checks them
			davClient.isCardDavServer();
			davClient.getAddressbookInfo();
			return 0;
		}
		catch (final SSLException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof CertificateException)
			{
				cause = cause.getCause();
				if (cause instanceof CertPathValidatorException)
				{
					final CertPath path = ((CertPathValidatorException) cause).getCertPath();
					if (path != null)
					{
						// get the certificate that was blocking the connection
						// and display it for confirmation
						untrustedCertificate = (X509Certificate) path.getCertificates().get(0);
						if (untrustedCertificate == null)
						{
							return 2;
						}
						return 5;
					}
				}
			}
			return 2;
		}
		catch (final IOException e)
		{
			return 2;
		}
		catch (final DavException e)
		{
			if (serverUrl.contains("contacts.icloud.com"))
			{
				return 116;
			}
			return 1;
		}
		catch (DavSecurityException | NoSuchAlgorithmException | CertificateException | KeyStoreException e)
		{
			return 3;
		}
		catch (final AuthException e)
		{
			if (serverUrl.contains("contacts.icloud.com"))
			{
				return 116;
			}
			return 1;
		}
	}

}
