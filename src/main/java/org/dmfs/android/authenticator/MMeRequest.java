/*
 * Builds requests for MMe accounts. A cached token string that does not parse as an MMe auth token
 * is read as user credentials instead. The handler then follows the token's type: MMeAuthHandler
 * or BasicAuthHandler.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.auth.BasicAuthHandler;
import org.dmfs.android.authenticator.auth.MMeAuthHandler;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * An {@link AuthRequest} that authenticates with an MMe auth token, or with the user credentials when no such token could be had.
 */
public final class MMeRequest extends AuthRequest
{

	public MMeRequest(AuthToken token, Uri authUri)
	{
		super(token, authUri);
	}


	public MMeRequest(Context context, Account account, Uri authUri) throws AuthenticatorException, IOException, AuthException
	{
		super(context, account, authUri);
	}


	@Override
	protected AuthToken parseToken(String data)
	{
		try
		{
			return new org.dmfs.android.authenticator.secrets.MMeAuthToken(data);
		}
		catch (IllegalArgumentException e)
		{
			// A string that the MMe token rejects is tried as user credentials instead of being
			// discarded.
			return new UserCredentialsAuthToken(data);
		}
	}


	@Override
	public AuthHandler getAuthHandler(Context context)
	{
		if (token instanceof org.dmfs.android.authenticator.secrets.MMeAuthToken)
		{
			return new MMeAuthHandler((org.dmfs.android.authenticator.secrets.MMeAuthToken) token);
		}
		return new BasicAuthHandler((UserCredentialsAuthToken) token);
	}


	@Override
	public boolean canReauthenticate()
	{
		// Callers may call reauthenticate, which invalidates the current token and loads a new one
		// through the auth method.
		return true;
	}
}
