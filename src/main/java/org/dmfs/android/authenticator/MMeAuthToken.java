/*
 * Auth method that turns stored user credentials into a token fetched from a remote auth service,
 * and falls back to a plain user-credentials token when that fetch fails authentication or returns
 * an HTTP error status. loadAuthToken first loads the account's secret through createSecret, then
 * createAuthToken performs the fetch. On Froyo only, a bundled CA certificate is first written
 * into the app's own trust store, and that store is passed to the fetch. The request factory
 * methods wrap a token, a secret or an account in an MMeRequest bound to the auth URI.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.credentials.AuthToken2;
import org.dmfs.android.authenticator.credentials.HttpStatusException;
import org.dmfs.android.authenticator.credentials.ICloudAuth;
import org.dmfs.android.authenticator.obfuscation.ObfuscaterLoader;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.TrustStore;

/**
 * Authenticates with an MMe auth token and falls back to the user credentials if no such token can be obtained.
 * 
 */
public class MMeAuthToken extends AuthMethod
{

	/**
	 * Read once from resources at construction and returned by getAccountType whatever context is
	 * passed.
	 */
	private final String accountType;


	public MMeAuthToken(Context context, Uri authUri)
	{
		super(authUri);
		accountType = context.getString(R.string.account_type);
	}


	/**
	 * Parses the PEM text as X.509 and stores each certificate under one fixed alias, so running
	 * it again overwrites that entry rather than adding another; the same key store is returned
	 * for chaining.
	 */
	private static KeyStore installCertificate(KeyStore keyStore) throws KeyStoreException, CertificateException
	{
		// adds the Apple IST CA 2 - G1 certificate to the given key store
		String certPEM = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIEQDCCAyigAwIBAgIDAjp0MA0GCSqGSIb3DQEBCwUAMEIxCzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMRswGQYDVQQDExJHZW9UcnVzdCBHbG9iYWwgQ0EwHhcNMTQwNjE2MTU0MjAyWhcNMjIwNTIwMTU0MjAyWjBiMRwwGgYDVQQDExNBcHBsZSBJU1QgQ0EgMiAtIEcxMSAwHgYDVQQLExdDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTETMBEGA1UEChMKQXBwbGUgSW5jLjELMAkGA1UEBhMCVVMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDQk6EdR0MgFrILa+vD1bTox5jN896/6E3p4zaAB/xFG2p8RYauVtOkCX9hDWtdflJrfbTIOcT0Zzr3g84Zb4YvfkV+RxxnUsqVBV3iNlGFwNRngDVvFd0+/R3S/Y80UNjsdiq+49Pa5P3I6ygClhGXF2Ec6cRZO0LcMtEJHdqm0UOG/16yvIzPZtsBiwKulEjzOI/96jKoCOyGl1GUJD5JSZZT6HmhQIHpBbuTlVH84/18EUv3ngizFUkVB/nRN6CbSzL2tcTcatH8Cu324MUpoKiLcf4Nkrz+VHAYCm3H7Qz7yS0Gw4yF/MuGXNY2jhKLCX/7GRo41fCUMHoPpozzAgMBAAGjggEdMIIBGTAfBgNVHSMEGDAWgBTAephojYn7qwVkDBF9qn1luMrMTjAdBgNVHQ4EFgQU2HqURHyQcJAWnt0XnAFEA4bWKikwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwNQYDVR0fBC4wLDAqoCigJoYkaHR0cDovL2cuc3ltY2IuY29tL2NybHMvZ3RnbG9iYWwuY3JsMC4GCCsGAQUFBwEBBCIwIDAeBggrBgEFBQcwAYYSaHR0cDovL2cuc3ltY2QuY29tMEwGA1UdIARFMEMwQQYKYIZIAYb4RQEHNjAzMDEGCCsGAQUFBwIBFiVodHRwOi8vd3d3Lmdlb3RydXN0LmNvbS9yZXNvdXJjZXMvY3BzMA0GCSqGSIb3DQEBCwUAA4IBAQAWR3NvhaJi4ecqdruJlUIml7xKrKxwUzo/MYM9PByrmuKxXRx2GqA8DHJXvtOeUODImdZY1wLqzg0pVHzN9cLGkClVo28UqAtCDTqYbQZ4nvBqox0CCqIopI3CgUY+bWfa3j/+hQ5CKhLetbf7uBunlux3n+zUU5V6/wf08goUwFFSsdaOUAsamVy8C8m97e34XsFW201+I6QRoSzUGwWa5BtS9nw4mQVLunKNQolgBGYq9P1o12v3mUEo1mwkq+YlUy7Igpnioo8jvjCDsSeL+mh/AUnoxphrEC6YXorXykuxx8lYmtA225aV7LaB5PLNbxt5h0wQPInkTfpU3Kqm"
			+ "\n-----END CERTIFICATE-----";

		ByteArrayInputStream inputStream = new ByteArrayInputStream(certPEM.getBytes());

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Loops while bytes remain; with several certificates in the text, each would be written
		// in turn to the same alias and only the last would stay.
		while (inputStream.available() > 0)
		{
			Certificate cert = cf.generateCertificate(inputStream);
			keyStore.setCertificateEntry("http://org.dmfs/cert/AppleISTCA2-G1", cert);
		}

		return keyStore;
	}


	/**
	 * Create an {@link AuthToken} from a {@link StoredSecret}.
	 */
	private static AuthToken createAuthToken(Context context, StoredSecret secret) throws IOException, AuthException
	{
		// Only a UserCredentialsSecret carries the user name and password the fetch needs, so any
		// other secret type is rejected with IllegalArgumentException.
		if (!(secret instanceof UserCredentialsSecret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getType());
		}
		String userName = ((UserCredentialsSecret) secret).getUserName();
		String password = ((UserCredentialsSecret) secret).getPassword();
		try
		{
			// Stays null on every release except Froyo, so on other releases the fetch gets no
			// custom trust store.
			KeyStore trustStore = null;
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			{
				// on Froyo the certificate is added to the app's own trust store
				TrustStore ts = new TrustStore(context);
				trustStore = ts.keyStore;
				installCertificate(trustStore);
				// Writes the modified store back through TrustStore before the fetch runs.
				ts.save();
			}
			AuthToken2 authClient = ICloudAuth.fetchAuthToken(userName, password, trustStore);
			// On success the token holds the fetched result together with the user name and
			// password, so the credentials remain available alongside it.
			return new org.dmfs.android.authenticator.secrets.MMeAuthToken(context, authClient, userName, password);
		}
		catch (AuthenticationException e)
		{
			// fall back to the user credentials
			return new UserCredentialsAuthToken(context, userName, password, null);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Key store, algorithm and certificate failures are not met by a fallback token; they
			// surface as AuthException with the cause attached.
			throw new AuthException("unable to get auth token", e);
		}
		catch (KeyStoreException e)
		{
			throw new AuthException("unable to get auth token", e);
		}
		catch (HttpStatusException e)
		{
			// An HTTP error status is handled like failed authentication, so the caller gets a
			// credentials token instead of an error.
			return new UserCredentialsAuthToken(context, userName, password, null);
		}
		catch (CertificateException e)
		{
			throw new AuthException("unable to set up trust store", e);
		}
	}


	private static UserCredentialsSecret createSecret(Context context, Account account)
	{
		String accountName = AuthAccountName(context, account);
		try
		{
			UserCredentialsSecret secret = new UserCredentialsSecret(accountName);
			secret.load(context);
			return secret;
		}
		catch (IllegalArgumentException e)
		{
			final AccountManager am = AccountManager.get(context);
			String userName = am.getUserData(account, "USER");
			String passWord = ObfuscaterLoader.INSTANCE.decrypt(context, accountName);
			return new UserCredentialsSecret(context, userName, passWord, null);
		}
	}


	@Override
	public final String getAccountType(Context context)
	{
		return accountType;
	}


	@Override
	public final AuthRequest createRequestFromSecret(Context context, StoredSecret secret) throws IOException, AuthException
	{
		// Unlike createRequestFromToken, this performs the network fetch before building the
		// request, which is why it can throw IOException or AuthException.
		return new MMeRequest(createAuthToken(context, secret), authUri);
	}


	@Override
	public final AuthRequest createRequestFromToken(AuthToken token)
	{
		return new MMeRequest(token, authUri);
	}


	@Override
	protected final AuthToken loadAuthToken(Context context, Account account) throws IOException, AuthException
	{
		return createAuthToken(context, createSecret(context, account));
	}


	@Override
	public final AuthRequest createRequestForAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthException
	{
		// Hands the account itself to the request, and no token is fetched at this point.
		return new MMeRequest(context, account, authUri);
	}


	@Override
	public final StoredSecret loadStoredSecret(Context context, Account account)
	{
		return createSecret(context, account);
	}

}
