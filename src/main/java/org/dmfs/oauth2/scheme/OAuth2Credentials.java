/*
 * Wraps an OAuth2 access token as HttpClient Credentials: the token is the password, under a fixed
 * "oauth2" principal, and the Bearer scheme sends it as its token.
 */
package org.dmfs.oauth2.scheme;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;

/**
 * {@link Credentials} holding an OAuth2 access token.
 */
public final class OAuth2Credentials implements Credentials
{
	private final String accessToken;


	public OAuth2Credentials(String accessToken)
	{
		this.accessToken = accessToken;
	}


	@Override
	public Principal getUserPrincipal()
	{
		return new BasicUserPrincipal("oauth2");
	}


	/**
	 * Returns the access token.
	 */
	@Override
	public String getPassword()
	{
		return accessToken;
	}
}
