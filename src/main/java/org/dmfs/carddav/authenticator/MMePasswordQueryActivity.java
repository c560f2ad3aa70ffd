/*
 * Checks a password typed for an iCloud account and saves it when accepted. verifyCredentials
 * first requests an iCloud auth token. If iCloud answers with an AuthenticationException, it tries
 * a CardDAV request against the iCloud contacts server instead. It returns a numeric result code.
 * The code 116 is later passed to handleErrorCode, which shows an explanatory dialog.
 * storeCredentials reads the same "USER" email from the account's user data as verifyCredentials
 * and saves email and password together as one serialized secret.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.credentials.HttpStatusException;
import org.dmfs.android.authenticator.credentials.ICloudAuth;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.ProxyHelper;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.exceptions.DavException;

public class MMePasswordQueryActivity extends PasswordQuery
{

	/**
	 * Only code 116 produces a dialog; every other code, including 0, 1, 2 and 3, leaves the
	 * screen unchanged.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected final void handleErrorCode(int errorCode)
	{
		switch (errorCode)
		{
			// returned by verifyCredentials when the iCloud login fails with an HttpStatusException
			case 116:
				// The message is rendered as HTML inside a TextView with LinkMovementMethod, so
				// links in the resource text can be tapped; a plain dialog message would not make
				// them clickable.
				TextView message = new TextView(this);
				message.setText(Html.fromHtml(getString(ResourceIds.error_dialog_message)));
				message.setMovementMethod(LinkMovementMethod.getInstance());
				// Converts 8 dp to pixels; at a density of 2.0 this gives 16 px on every side.
				int padding = (int) (8 * getResources().getDisplayMetrics().density);
				message.setPadding(padding, padding, padding, padding);

				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(ResourceIds.error_dialog_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setView(message)
					.setPositiveButton(android.R.string.ok, new MMePasswordDismissListener(this))
					.create();
				dialog.show();
				break;

			default:
				// ignore
		}

	}

	/**
	 * Result codes: 0 means accepted, 1 means rejected credentials, 2 means a network, DAV or key
	 * store failure, 3 means an invalid certificate, and 116 means iCloud returned an HTTP status
	 * error.
	 */
	@Override
	protected final int verifyCredentials(Account account, String password)
	{
		AccountManager am = getAccountManager();
		String email = am.getUserData(account, "USER");

		try
		{
			// Only on API level 8 is a key store from TrustStore passed; on every other level null
			// is passed.
			ICloudAuth.fetchAuthToken(email, password, Build.VERSION.SDK_INT == 8 ? new TrustStore(this).keyStore : null);
			return 0;
		}
		catch (ClientProtocolException e)
		{
			return 2;
		}
		catch (SSLException e)
		{
			return 2;
		}
		catch (IOException e)
		{
			// ClientProtocolException and SSLException are subclasses of IOException, so they must
			// be caught before this clause or the code would not compile.
			return 2;
		}
		catch (AuthenticationException e)
		{
			// ignore, it just means we need CardDAV authentication
		}
		catch (NoSuchAlgorithmException e)
		{
			return 2;
		}
		catch (KeyStoreException e)
		{
			return 2;
		}
		catch (HttpStatusException e)
		{
			return 116;
		}
		catch (CertificateException e)
		{
			// the certificate is invalid, again we don't want to continue authentication 
			return 3;
		}

		// Reached only when token fetching threw AuthenticationException; every other outcome has
		// already returned.
		try
		{
			AuthHandler handler = AuthMethod.get(this, "mmeauthtoken:").createRequestFromSecret(this,
				new UserCredentialsSecret(this, email, password, null)).getAuthHandler(this);

			CardDavClient cardDavClient = new CardDavClient("https://contacts.icloud.com/.well-known/carddav");
			cardDavClient.setProxy(ProxyHelper.getProxyHost(this, account));
			cardDavClient.configure(handler);
			cardDavClient.setAuthSchemeFactory(handler.getAuthSchemeFactory(), true);
			// A missing "paranoid_tls" value parses as false, so strict SSL is off unless the flag
			// is explicitly "true".
			cardDavClient.setStrictSsl(Boolean.parseBoolean(am.getUserData(account, "paranoid_tls")));
			// The boolean result is ignored; only the exceptions decide the outcome, so reaching
			// the next line counts as success.
			cardDavClient.isCardDavServer();

			return 0;
		}
		catch (ClientProtocolException e)
		{
			return 2;
		}
		catch (IOException e)
		{
			return 2;
		}
		catch (AuthException e)
		{
			return 1;
		}
		catch (UnauthorizedException e)
		{
			return 1;
		}
		catch (DavException e)
		{
			return 2;
		}
	}


	@Override
	protected final void storeCredentials(Account account, String password)
	{
		AccountManager am = getAccountManager();
		String email = am.getUserData(account, "USER");

		UserCredentialsSecret secret = new UserCredentialsSecret(this, email, password, null);
		am.setPassword(account,	secret.toString());
	}

	/**
	 * Verification runs synchronously inside verifyCredentials, so there is no pending request to
	 * cancel here.
	 */
	@Override
	protected final void cancelRequest()
	{
	}

}
