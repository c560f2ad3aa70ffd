/*
 * Maps a domain string to OAuth 2.0 client credentials, an endpoint pair and a redirect URI. Only
 * the exact strings "google.com" and "yahoo.com" are known, compared case-sensitively, and every
 * method returns null for any other domain. Each known domain always gets the same static
 * instances.
 */
package org.dmfs.caldav.lib;

import java.net.URI;

import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.EndpointProvider;
import org.dmfs.oauth2.ProviderFactory;

/**
 * Provides details for OAuth 2.0 for Google and Yahoo accounts.
 */
public class OAuth2ServiceDetailsProvider extends ProviderFactory {

	/**
	 * Passed to CredentialPair exactly as written and returned for the first known domain.
	 */
	private static final ClientCredentials googleCredentials = new CredentialPair("GboUMu3yX4d15M52PfdXDkXArcG3Wq4JdC7g6OSsGtJpX4kh9Rgt",
			"ZsbUSIvbkCbSkF9gLIOzKzFzbejjWA8H");

	private final static EndpointProvider googleEndpoints = new UriPair(URI.create("https://accounts.google.com/o/oauth2/auth"), URI
			.create("https://accounts.google.com/o/oauth2/token"));

	private final static ClientCredentials yahooCredentials = new CredentialPair(
			"ROXEUpU2csjZ4RetKpAcURnkkBsCD53yp8FHlyQkHDbFHmpX1wm3Wm/3KQL8tlbmwBNgyJH79YUGJGfVJXSTilycdYoXnagxMLQ7UMKeIUeTRAcb6u/i2S3eZ6S2yfHSZE7Nrg==",
			"Fb/MGuxoeMm4tH31R+4WUGCRzwtjasDE3pQlykAUT3zsKh9ggBGTaQ==");

	private final static EndpointProvider yahooEndpoints = new UriPair(URI.create("https://api.login.yahoo.com/oauth2/request_auth"), URI
			.create("https://api.login.yahoo.com/oauth2/get_token"));


	@Override
	public final ClientCredentials createCredentials(String domain) {
		// Calling equals on the literal means a null domain returns null instead of throwing.
		if ("google.com".equals(domain)) {
			return googleCredentials;
		}
		else if ("yahoo.com".equals(domain)) {
			return yahooCredentials;
		}
		return null;
	}


	@Override
	public final EndpointProvider createEndpoints(String domain) {
		if ("google.com".equals(domain)) {
			return googleEndpoints;
		}
		else if ("yahoo.com".equals(domain)) {
			return yahooEndpoints;
		}
		return null;
	}


	@Override
	public final String getRedirectUri(String domain) {
		if ("google.com".equals(domain)) {
			return "http://localhost:9832";
		}
		else if ("yahoo.com".equals(domain)) {
			return "http://oauth.example";
		}
		return null;
	}
}
