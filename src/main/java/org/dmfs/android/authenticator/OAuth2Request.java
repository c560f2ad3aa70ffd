/*
 * Builds requests for OAuth2 accounts. The base constructor reads the cached token as an
 * OAuth2AuthToken and loads a new one once its expiry time has passed. Handlers use the token as
 * it stands.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.auth.OAuth2AuthHandler;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;

/**
 * An {@link AuthRequest} that authenticates with an OAuth2 access token (Bearer). An expired token is replaced by one got with the refresh token.
 */
public final class OAuth2Request extends AuthRequest
{

	public OAuth2Request(OAuth2AuthToken token, Uri authUri)
	{
		super(token, authUri);
	}


	public OAuth2Request(Context context, Account account, Uri authUri) throws AuthenticatorException, IOException, AuthException
	{
		super(context, account, authUri);
	}


	@Override
	protected AuthToken parseToken(String data)
	{
		return new OAuth2AuthToken(data);
	}


	@Override
	protected boolean hasExpired(AuthToken token)
	{
		// The expiry is an absolute time in milliseconds; for example, an expiry 1000 ms before
		// now counts as expired.
		return ((OAuth2AuthToken) token).getExpiryTime() < System.currentTimeMillis();
	}


	@Override
	public AuthHandler getAuthHandler(Context context)
	{
		return new OAuth2AuthHandler((OAuth2AuthToken) token);
	}


	@Override
	public boolean canReauthenticate()
	{
		// Lets callers invalidate the token and load a new one through the auth method.
		return true;
	}
}
