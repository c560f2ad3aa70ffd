/*
 * Supplies the auth method for accounts without credentials: every request it creates, whether
 * from a secret, a token or an account, is an AnonymousRequest for the same auth token type, and
 * that request's handler is an AnonymousAuthHandler.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import org.dmfs.android.authenticator.auth.AnonymousAuthHandler;
import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.secrets.AnonymousSecret;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * No authentication (auth token type <code>anonymous:</code>).
 */
public class Anonymous extends AuthMethod
{
	/**
	 * The request of an anonymous account: it has no token and its handler leaves the client as it is.
	 */
	private final static class AnonymousRequest extends AuthRequest
	{
		AnonymousRequest(Uri authUri)
		{
			// The cast selects the constructor that takes a token rather than the one that loads a
			// token for an account, so the token stays null.
			super((AuthToken) null, authUri);
		}


		@Override
		public AuthHandler getAuthHandler(Context context)
		{
			return new AnonymousAuthHandler();
		}
	}


	/**
	 * The context is not used; only the auth token type is kept.
	 */
	public Anonymous(Context context, Uri authUri)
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
		return new AnonymousRequest(authUri);
	}


	@Override
	public final AuthRequest createRequestFromToken(AuthToken token)
	{
		return new AnonymousRequest(authUri);
	}


	@Override
	protected final AuthToken loadAuthToken(Context context, Account account)
	{
		// With no token, AccountAuthenticator.getAuthToken puts a null auth token into its result
		// bundle.
		return null;
	}


	@Override
	public final AuthRequest createRequestForAccount(Context context, Account account)
	{
		return new AnonymousRequest(authUri);
	}


	@Override
	public final StoredSecret loadStoredSecret(Context context, Account account)
	{
		return new AnonymousSecret(context);
	}
}
