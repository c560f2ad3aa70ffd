/*
 * A request for user name and password accounts, made either from a ready token or from an
 * account. Its handler applies Basic authentication with that token.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.auth.BasicAuthHandler;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * An {@link AuthRequest} that authenticates with user name and password.
 */
public final class UserCredentialsRequest extends AuthRequest
{

	public UserCredentialsRequest(UserCredentialsAuthToken token, Uri authUri)
	{
		super(token, authUri);
	}


	public UserCredentialsRequest(Context context, Account account, Uri authUri) throws AuthenticatorException, IOException, AuthException
	{
		super(context, account, authUri);
	}


	@Override
	public AuthHandler getAuthHandler(Context context)
	{
		// The cast relies on the token being a UserCredentialsAuthToken, as the first constructor
		// guarantees.
		return new BasicAuthHandler((UserCredentialsAuthToken) token);
	}
}
