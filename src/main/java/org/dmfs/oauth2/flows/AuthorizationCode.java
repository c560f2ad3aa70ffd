package org.dmfs.oauth2.flows;

import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.requests.HttpResponseParser;

/**
 * An OAuth2 flow that gets its tokens with an authorization that the user grants in a browser.
 */
public abstract class AuthorizationCode
{

	/**
	 * Returns the request that gets the tokens for the authorization.
	 */
	public abstract HttpResponseParser createTokenRequest();


	/**
	 * Handle a step of the authorization.
	 * 
	 * @param url
	 *            <code>null</code> to start, else the URL the browser is sent to.
	 * @return The URL to load in the browser, or <code>null</code> once the authorization has been granted.
	 * @throws OAuthException
	 *             if the redirect carries no authorization.
	 */
	public abstract String getAuthorizationValue(String url) throws OAuthException;
}
