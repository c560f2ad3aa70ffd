/*
 * Sets an Apache HTTP client up for OAuth2 Bearer authentication. A class-wide scheme registry
 * maps "Bearer" to one shared factory, and a target handler limited to that name selects it from
 * server challenges. configure installs both and supplies the token's access token as credentials
 * for every host, port and realm.
 */
package org.dmfs.android.authenticator.auth;

import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.oauth2.scheme.OAuth2AuthSchemeFactory;
import org.dmfs.oauth2.scheme.OAuth2Credentials;

/**
 * An {@link AuthHandler} for OAuth2 Bearer authentication.
 * 
 */
public final class OAuth2AuthHandler implements AuthHandler
{

	private final static OAuth2AuthSchemeFactory OAUTH2_SCHEME_FACTORY = new OAuth2AuthSchemeFactory();
	private static final AuthSchemeRegistry schemeRegistry = new AuthSchemeRegistry();
	/**
	 * Only "Bearer" is preferred, so challenges that offer only other schemes have no matching
	 * scheme.
	 */
	private static final List authSchemeNames = Arrays.asList(new String[] { "Bearer" });
	private static final AuthenticationHandler authHandler = new PreferredTargetAuthHandler(authSchemeNames);

	/**
	 * Runs once at class load, so the registry already holds the Bearer factory when configure
	 * first runs.
	 */
	static
	{
		schemeRegistry.register("Bearer", OAUTH2_SCHEME_FACTORY);
	}

	private OAuth2AuthToken token;


	public OAuth2AuthHandler(OAuth2AuthToken token)
	{
		this.token = token;
	}


	@Override
	public final AuthSchemeFactory getAuthSchemeFactory()
	{
		return OAUTH2_SCHEME_FACTORY;
	}


	@Override
	public final void configure(Object aHttpClient)
	{
		AbstractHttpClient httpClient = (AbstractHttpClient) aHttpClient;

		// Replaces the client's whole registry, so Bearer is the only scheme left.
		httpClient.setAuthSchemes(schemeRegistry);
		httpClient.setTargetAuthenticationHandler(authHandler);

		// set a new credentials provider for any host, port and realm
		CredentialsProvider provider = new BasicCredentialsProvider();
		// Only the access token is placed in the credentials, and it is matched for any realm.
		provider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), new OAuth2Credentials(token.getAccessToken()));
		httpClient.setCredentialsProvider(provider);
	}

}
