package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * A method of authentication, chosen by the auth token type of an account (<code>password:</code>, <code>clientcert:</code>, <code>mmeauthtoken:</code>,
 * <code>oauth2:&lt;domain&gt;#scope=…</code> or <code>anonymous:</code>). It loads the account's {@link StoredSecret} and creates the {@link AuthRequest}s
 * that yield the handlers for the server requests.
 */
public abstract class AuthMethod
{
	/**
	 * The auth token type.
	 */
	protected final Uri authUri;


	protected AuthMethod(Uri authUri)
	{
		this.authUri = authUri;
	}


	/**
	 * Returns the auth method for the given auth token type, or <code>null</code> if the type is unknown.
	 */
	public static AuthMethod get(Context context, String authTokenType)
	{
		return authTokenType == null ? null : get(context, Uri.parse(authTokenType));
	}


	/**
	 * Returns the auth method for the given auth token type, or <code>null</code> if the type is unknown.
	 */
	public static AuthMethod get(Context context, Uri authUri)
	{
		String scheme = authUri.getScheme();
		if ("password".equals(scheme))
		{
			return new UserCredentials(context, authUri);
		}
		if ("clientcert".equals(scheme))
		{
			return new ClientCert(context, authUri);
		}
		if ("mmeauthtoken".equals(scheme))
		{
			return new MMeAuthToken(context, authUri);
		}
		if ("anonymous".equals(scheme))
		{
			return new Anonymous(context, authUri);
		}
		if ("oauth2".equals(scheme))
		{
			try
			{
				return new OAuth2(context, authUri);
			}
			catch (ClassNotFoundException | IllegalAccessException | InstantiationException e)
			{
				throw new AuthServiceException("can not load the OAuth2 provider", e);
			}
		}
		return null;
	}


	/**
	 * Returns the stored secret of the account, as it is stored: the account's password.
	 */
	protected static String AuthAccountName(Context context, Account account)
	{
		return AccountManager.get(context).getPassword(account);
	}


	/**
	 * Returns the account type the method authenticates.
	 */
	public abstract String getAccountType(Context context);


	/**
	 * Create a request from a secret the user entered.
	 */
	public abstract AuthRequest createRequestFromSecret(Context context, StoredSecret secret) throws IOException, AuthException;


	/**
	 * Create a request from an auth token.
	 */
	public abstract AuthRequest createRequestFromToken(AuthToken token);


	/**
	 * Get a new auth token from the secret of the account.
	 */
	protected abstract AuthToken loadAuthToken(Context context, Account account) throws IOException, AuthException;


	/**
	 * Create a request for the account, using its cached auth token if it is still valid.
	 */
	public abstract AuthRequest createRequestForAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthException;


	/**
	 * Load the secret of the account.
	 */
	public abstract StoredSecret loadStoredSecret(Context context, Account account);
}
