package org.dmfs.android.authenticator.auth;

import org.apache.http.auth.AuthSchemeFactory;

/**
 * An {@link AuthHandler} for servers that need no authentication: it has no auth scheme and leaves the client as it is.
 */
public final class AnonymousAuthHandler implements AuthHandler
{

	@Override
	public final AuthSchemeFactory getAuthSchemeFactory()
	{
		return null;
	}


	@Override
	public final void configure(Object httpClient)
	{
	}

}
