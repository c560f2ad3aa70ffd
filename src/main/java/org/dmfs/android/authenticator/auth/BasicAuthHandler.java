/*
 * Supplies Basic authentication for an Apache HTTP client from a stored user-credentials token.
 * configure replaces the client's credentials provider with one that holds the token's user name
 * and password. getAuthSchemeFactory returns one shared Basic scheme factory.
 */
package org.dmfs.android.authenticator.auth;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * An {@link AuthHandler} for Basic authentication.
 * 
 */
public final class BasicAuthHandler implements AuthHandler
{

	/**
	 * Created once per class and returned by every instance.
	 */
	private final static AuthSchemeFactory AUTH_SCHEME_FACTORY = new BasicSchemeFactory();
	private UserCredentialsAuthToken authToken;


	public BasicAuthHandler(UserCredentialsAuthToken authToken)
	{
		this.authToken = authToken;
	}


	@Override
	public final AuthSchemeFactory getAuthSchemeFactory()
	{
		return AUTH_SCHEME_FACTORY;
	}


	/**
	 * The argument must be an AbstractHttpClient, or the cast throws.
	 */
	@Override
	public final void configure(Object aHttpClient)
	{
		AbstractHttpClient httpClient = (AbstractHttpClient) aHttpClient;

		// set a new credentials provider for any host and port
		CredentialsProvider provider = new BasicCredentialsProvider();
		// The scope matches any host and port but only the token's realm, so a challenge for
		// another realm finds no credentials; a null realm matches any realm.
		provider.setCredentials(
			new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, authToken.getRealm()),
			new UsernamePasswordCredentials(authToken.getUserName(), authToken.getPassword()));
		httpClient.setCredentialsProvider(provider);

	}

}
