/*
 * Sets an Apache HTTP client up for the x-mobileme-authtoken scheme. A class-wide scheme registry
 * maps that name to one shared factory, and a target handler limited to that name selects it from
 * server challenges. configure installs both on the client and supplies the token's credentials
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
import org.dmfs.android.authenticator.icloud.scheme.MobileMeAuthSchemeFactory;
import org.dmfs.android.authenticator.icloud.scheme.MobileMeCredentials;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;

/**
 * An {@link AuthHandler} for MobileMe authentication.
 */
public final class MMeAuthHandler implements AuthHandler
{

	private final static MobileMeAuthSchemeFactory MME_SCHEME_FACTORY = new MobileMeAuthSchemeFactory();
	private static final AuthSchemeRegistry schemeRegistry = new AuthSchemeRegistry();
	/**
	 * A one-entry preference list, so challenges that offer only other schemes have no matching
	 * scheme.
	 */
	private static final List authSchemeNames = Arrays.asList(new String[] { "x-mobileme-authtoken" });
	private static final AuthenticationHandler authHandler = new PreferredTargetAuthHandler(authSchemeNames);

	/**
	 * Runs once at class load, so the shared registry holds the scheme before any configure call.
	 */
	static
	{
		schemeRegistry.register("x-mobileme-authtoken", MME_SCHEME_FACTORY);
	}

	private MMeAuthToken token;


	public MMeAuthHandler(MMeAuthToken token)
	{
		this.token = token;
	}


	@Override
	public final AuthSchemeFactory getAuthSchemeFactory()
	{
		return MME_SCHEME_FACTORY;
	}


	@Override
	public final void configure(Object aHttpClient)
	{
		AbstractHttpClient httpClient = (AbstractHttpClient) aHttpClient;

		// Replaces the client's registry instead of adding to it, so this scheme is the only one
		// left.
		httpClient.setAuthSchemes(schemeRegistry);
		httpClient.setTargetAuthenticationHandler(authHandler);

		// set a new credentials provider for any host, port and realm
		CredentialsProvider provider = new BasicCredentialsProvider();
		// Any realm matches because the token's credentials are not tied to one realm.
		provider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), new MobileMeCredentials(token.getCredentials()));
		httpClient.setCredentialsProvider(provider);
	}

}
