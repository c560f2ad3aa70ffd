/*
 * Adapts an AuthToken2 to HttpClient Credentials: the dsId becomes the user principal's name and
 * the auth token the password.
 */
package org.dmfs.android.authenticator.icloud.scheme;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;
import org.dmfs.android.authenticator.credentials.AuthToken2;

/**
 * Credentials to hold the AuthToken that is required with the MobileMe authentication.
 */
public final class MobileMeCredentials implements Credentials
{
	private final AuthToken2 token;
	private final Principal principal;


	/**
	 * The principal is built once here; a null token throws NullPointerException.
	 */
	public MobileMeCredentials(AuthToken2 token)
	{
		this.token = token;
		principal = new BasicUserPrincipal(token.dsId);
	}


	@Override
	public String getPassword()
	{
		return token.authToken;
	}


	@Override
	public Principal getUserPrincipal()
	{
		return principal;
	}

}
