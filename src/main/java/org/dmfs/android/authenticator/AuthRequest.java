package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.secrets.AuthToken;

/**
 * A request for authentication. It yields the {@link AuthHandler} that authenticates the requests to a server.
 */
public abstract class AuthRequest
{
	/**
	 * The auth token type this request belongs to.
	 */
	protected final Uri authUri;

	/**
	 * The auth token that authenticates the requests.
	 */
	protected AuthToken token;


	protected AuthRequest(AuthToken token, Uri authUri)
	{
		this.token = token;
		this.authUri = authUri;
	}


	/**
	 * Create a request for an account. The token is the account's cached auth token, or, if there is none, one that is loaded from the account's secret and
	 * then cached.
	 */
	protected AuthRequest(Context context, Account account, Uri authUri) throws AuthenticatorException, IOException, AuthException
	{
		this.authUri = authUri;
		String cached = AccountManager.get(context).peekAuthToken(account, authUri.toString());
		if (cached != null)
		{
			try
			{
				token = parseToken(cached);
				token.load(context);
			}
			catch (IllegalArgumentException e)
			{
				token = null;
			}
		}
		if (token == null || hasExpired(token))
		{
			loadToken(context, account);
		}
	}


	/**
	 * Returns the {@link AuthHandler} for the token of this request.
	 */
	public abstract AuthHandler getAuthHandler(Context context) throws AuthException;


	/**
	 * Returns the token of the stored form, if it is of the right type.
	 * 
	 * @throws IllegalArgumentException
	 *             if it is not.
	 */
	protected AuthToken parseToken(String data)
	{
		throw new IllegalArgumentException("no cached tokens");
	}


	/**
	 * Whether the given token can not be used anymore.
	 */
	protected boolean hasExpired(AuthToken token)
	{
		return false;
	}


	/**
	 * Whether {@link #reauthenticate(Context, Account)} can get a new token.
	 */
	public boolean canReauthenticate()
	{
		return false;
	}


	/**
	 * Drop the current auth token of the account and get a new one from its secret.
	 */
	public void reauthenticate(Context context, Account account) throws OperationCanceledException, AuthenticatorException, IOException, AuthException
	{
		if (token != null)
		{
			AccountManager.get(context).invalidateAuthToken(account.type, token.toString());
		}
		loadToken(context, account);
	}


	private void loadToken(Context context, Account account) throws AuthenticatorException, IOException, AuthException
	{
		AuthMethod method = AuthMethod.get(context, authUri);
		if (method == null)
		{
			throw new AuthenticatorException("unknown auth token type " + authUri);
		}
		token = method.loadAuthToken(context, account);
		AccountManager.get(context).setAuthToken(account, authUri.toString(), token.toString());
	}
}
