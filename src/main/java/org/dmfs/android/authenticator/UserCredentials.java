/*
 * Builds user name and password requests for an auth URI. loadStoredSecret reads an account's
 * secret, createAuthToken checks its type and copies the user name, password and realm into a
 * UserCredentialsAuthToken, and loadAuthToken chains the two. Each request is a
 * UserCredentialsRequest that carries such a token, or the account itself, together with authUri.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

/**
 * Authenticates with user name and password (auth token type <code>password:</code>).
 */
public class UserCredentials extends AuthMethod
{

	public UserCredentials(Context context, Uri authUri)
	{
		super(authUri);
	}


	@Override
	public final String getAccountType(Context context)
	{
		return AccountTypeUtils.getAccountType(context);
	}


	@Override
	public final AuthRequest createRequestFromSecret(Context context, StoredSecret secret)
	{
		return new UserCredentialsRequest(createAuthToken(context, secret), authUri);
	}


	@Override
	public final AuthRequest createRequestFromToken(AuthToken token)
	{
		// The cast throws ClassCastException for any other token type, while
		// createRequestFromSecret checks its input and throws IllegalArgumentException instead.
		return new UserCredentialsRequest((UserCredentialsAuthToken) token, authUri);
	}


	@Override
	protected final AuthToken loadAuthToken(Context context, Account account)
	{
		return createAuthToken(context, loadStoredSecret(context, account));
	}


	@Override
	public final AuthRequest createRequestForAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthException
	{
		return new UserCredentialsRequest(context, account, authUri);
	}


	@Override
	public final StoredSecret loadStoredSecret(Context context, Account account)
	{
		UserCredentialsSecret secret = new UserCredentialsSecret(AuthAccountName(context, account));
		// StoredSecret.load decrypts the stored form and restores the fields that createAuthToken
		// reads next; once loaded, a second call does nothing.
		secret.load(context);
		return secret;
	}


	private static UserCredentialsAuthToken createAuthToken(Context context, StoredSecret secret)
	{
		// Rejects any other kind of secret, such as an AnonymousSecret, before the cast below.
		if (!(secret instanceof UserCredentialsSecret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getType());
		}
		UserCredentialsSecret credentials = (UserCredentialsSecret) secret;
		return new UserCredentialsAuthToken(context, credentials.getUserName(), credentials.getPassword(), credentials.getRealm());
	}
}
