package org.dmfs.android.authenticator.auth;

import org.apache.http.auth.AuthSchemeFactory;

/**
 * An interface to handle authentication on http client requests.
 * 
 */
public interface AuthHandler extends HttpClientConfigurator
{

	/**
	 * Returns an {@link AuthSchemeFactory} for the underlying authentication scheme.
	 * 
	 * @return the {@link AuthSchemeFactory}
	 */
	public AuthSchemeFactory getAuthSchemeFactory();

}
