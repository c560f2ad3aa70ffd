/*
 * Fetches the dsId and auth token from the iCloud setup service with a POST that carries Basic
 * credentials, over HTTPS connections made by a socket factory built on the given trust store. An
 * authentication failure is retried once with the email lower-cased, and the connection manager is
 * shut down however the attempts end.
 */
package org.dmfs.android.authenticator.credentials;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.dav.KeyStoreManager;
import org.dmfs.dav.TlsSocketFactory;

/**
 * Gets the mmeAuthToken for the MobileMe authentication.
 */
public final class ICloudAuth
{
	/**
	 * A HttpRequestInterceptor that sets credentials if not already set.
	 */
	private final static HttpRequestInterceptor authInterceptor = new CredentialsInterceptor();


	/**
	 * Fetches the AuthToken.
	 * 
	 * @param email
	 *            The email.
	 * @param password
	 *            The password.
	 * @param trustStore
	 *            A trustStore to use.
	 * @return An instance of {@link AuthToken2}.
	 */
	public static AuthToken2 fetchAuthToken(String email, String password, KeyStore trustStore) throws IOException, AuthenticationException, KeyStoreException, NoSuchAlgorithmException,
		HttpStatusException
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		KeyStoreManager keyStoreManager = new KeyStoreManager(trustStore);
		TlsSocketFactory socketFactory = new TlsSocketFactory(keyStoreManager);

		HttpParams params = httpClient.getParams();
		// Read and connect timeouts are both 30 * 1000 = 30000 ms, so a silent server fails
		// execute after 30 seconds.
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);

		AuthTokenRequest request = new AuthTokenRequest(URI.create("https://setup.icloud.com/setup/authenticate/" + URLEncoder.encode(email, "UTF-8")));

		CredentialsProvider credsProvider = new BasicCredentialsProvider();

		credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(email, password));

		httpClient.setCredentialsProvider(credsProvider);
		// Index 0 runs the interceptor first, so Basic credentials from this provider are attached
		// before any challenge while no scheme is set.
		httpClient.addRequestInterceptor(authInterceptor, 0);

		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));

		try
		{
			try
			{
				// Only an AuthenticationException (401, empty or unparsable body) leads to the
				// second try; a status error or IOException leaves at once.
				return AuthTokenRequest.parseAuthToken(httpClient.execute(request));
			}
			catch (AuthenticationException e)
			{
				// try other user name
			}

			credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(email.toLowerCase(Locale.ENGLISH), password));
			return AuthTokenRequest.parseAuthToken(httpClient.execute(request));
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
