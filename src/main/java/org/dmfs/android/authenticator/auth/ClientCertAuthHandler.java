/*
 * Configures an Apache HTTP client for servers that want both Basic credentials and a TLS client
 * certificate. configure first installs a credentials provider with the token's user name and
 * password for its realm. When a private key and chain were given, it wraps them in an in-memory
 * PKCS#12 key store under the given alias. It then passes that store to the https scheme's TLS
 * socket factory, or installs a new factory if the current one is of another type. Key store
 * errors are logged and not rethrown.
 */
package org.dmfs.android.authenticator.auth;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.dav.TlsSocketFactory;
import org.dmfs.log.Log2;

/**
 * An {@link AuthHandler} for client certificate authentication with Basic credentials.
 * 
 */
public final class ClientCertAuthHandler implements AuthHandler
{

	private final static AuthSchemeFactory AUTH_SCHEME_FACTORY = new BasicSchemeFactory();
	private final ClientCertAuthToken authToken;
	private final String alias;
	private final PrivateKey privateKey;
	private final Certificate[] certificateChain;


	/**
	 * Key and chain may be null; configure then sets up the Basic credentials only.
	 */
	public ClientCertAuthHandler(ClientCertAuthToken authToken, String alias, PrivateKey privateKey, Certificate[] certificateChain)
	{
		this.authToken = authToken;
		this.alias = alias;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}


	@Override
	public final AuthSchemeFactory getAuthSchemeFactory()
	{
		return AUTH_SCHEME_FACTORY;
	}


	@Override
	public final void configure(Object aHttpClient)
	{
		AbstractHttpClient httpClient = (AbstractHttpClient) aHttpClient;

		// set a new credentials provider for any host and port
		CredentialsProvider provider = new BasicCredentialsProvider();
		provider.setCredentials(
			new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, authToken.getRealm()),
			new UsernamePasswordCredentials(authToken.getUserName(), authToken.getPassword()));
		httpClient.setCredentialsProvider(provider);

		// A private key entry needs both the key and its chain, so the certificate step is skipped
		// if either is missing.
		if (privateKey != null && certificateChain != null)
		{
			try
			{
				KeyStore keyStore = KeyStore.getInstance("pkcs12");

				// Loading from a null stream creates an empty store; it must be loaded before any
				// entry can be set.
				keyStore.load(null, null);

				KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(privateKey, certificateChain);

				// The entry is stored under the given alias with a null protection password.
				keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(null));

				SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
				SocketFactory socketFactory = schemeRegistry.getScheme("https").getSocketFactory();

				// An existing TLS factory is kept and only gets new key managers, so its other
				// settings survive. Otherwise a new factory built from the key store replaces the
				// https scheme on port 443.
				if (socketFactory instanceof TlsSocketFactory)
				{
					final TlsSocketFactory tlsSocketFactory = (TlsSocketFactory) socketFactory;
					tlsSocketFactory.initKeyManagers(keyStore);
				}
				else
				{
					final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(keyStore);
					schemeRegistry.register(new Scheme("https", tlsSocketFactory, 443));
				}
			}
			catch (KeyStoreException e)
			{
				// Each checked exception is only logged, so configure returns normally with the
				// Basic credentials already in place.
				Log2.errorWithThrowable("ClientCertHttpClientAuthenticationHandler", "could not initialize keystore", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log2.errorWithThrowable("ClientCertHttpClientAuthenticationHandler", "could not initialize keystore", e);
			}
			catch (CertificateException e)
			{
				Log2.errorWithThrowable("ClientCertHttpClientAuthenticationHandler", "could not initialize keystore", e);
			}
			catch (IOException e)
			{
				Log2.errorWithThrowable("ClientCertHttpClientAuthenticationHandler", "could not initialize keystore", e);
			}
		}

	}

}
