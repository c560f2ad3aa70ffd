/*
 * Auth method that obtains OAuth2 access tokens by redeeming a stored refresh token. The
 * provider's client credentials, endpoints and redirect URI come from a ProviderFactory whose
 * class name is read from a string resource and instantiated reflectively in the constructor.
 * loadAuthToken loads the account's OAuth2Secret, and createAuthToken exchanges its refresh token
 * through a session from createSession. The result is a token with an absolute expiry time.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;

import org.dmfs.android.authenticator.obfuscation.ObfuscaterLoader;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.EndpointProvider;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth2.ProviderFactory;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.exceptions.OAuthProtocolException;

public class OAuth2 extends AuthMethod
{
	private ProviderFactory tokenFactory;

	private final String accountType;


	public OAuth2(Context context, Uri authUri) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		super(authUri);
		// Throws the reflective exceptions if the resource names a missing class, an abstract one,
		// or one without an accessible no-argument constructor; a class that is not a
		// ProviderFactory fails the cast instead.
		tokenFactory = (ProviderFactory) Class.forName(context.getString(R.string.oauth2_provider_factory)).newInstance();
		accountType = context.getString(R.string.account_type);
	}


	private AuthToken createAuthToken(Context context, StoredSecret secret) throws AuthException
	{
		if (!(secret instanceof OAuth2Secret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getType());
		}

		OAuth2Client session = createSession();

		try
		{
			// Exchanges the refresh token, after which the session holds the new access token and
			// its lifetime. For example, if getExpiresIn() returns 3600, the token expires
			// 3,600,000 ms after the current time.
			session.requestToken(((OAuth2Secret) secret).getRefreshToken());

			// The expiry is an absolute time, the current time plus getExpiresIn() seconds.
			return new OAuth2AuthToken(context, session.getAccessToken(), Long.valueOf(System.currentTimeMillis() + session.getExpiresIn() * 1000),
				null);
		}
		catch (IOException e)
		{
			// Only the IOException is kept as the cause; for the OAuth exceptions below, just the
			// message is passed on.
			throw new AuthException(e.getMessage(), e);
		}
		catch (OAuthException e)
		{
			throw new AuthException(e.getMessage());
		}
		catch (OAuthProtocolException e)
		{
			throw new AuthException(e.getMessage());
		}
	}


	private OAuth2Secret createSecret(Context context, Account account)
	{
		String authUser = AuthAccountName(context, account);
		try
		{
			OAuth2Secret secret = new OAuth2Secret(authUser);
			secret.load(context);
			return secret;
		}
		catch (IllegalArgumentException e)
		{
			return new OAuth2Secret(context, ObfuscaterLoader.INSTANCE.decrypt(context, authUser), authUri.getSchemeSpecificPart(),
				new FragmentParameters(authUri.getEncodedFragment()).getParameter("scope"));
		}

	}


	@Override
	public final String getAccountType(Context context)
	{
		return accountType;
	}


	@Override
	public final AuthRequest createRequestFromSecret(Context context, StoredSecret secret) throws AuthException
	{
		// The cast holds because createAuthToken returns only OAuth2AuthToken instances.
		return new OAuth2Request((OAuth2AuthToken) createAuthToken(context, secret), authUri);
	}


	@Override
	public final AuthRequest createRequestFromToken(AuthToken token)
	{
		// A token created by another auth method fails this cast with ClassCastException.
		return new OAuth2Request((OAuth2AuthToken) token, authUri);
	}


	@Override
	protected final AuthToken loadAuthToken(Context context, Account account) throws AuthException
	{
		return createAuthToken(context, createSecret(context, account));
	}


	/**
	 * Each call builds a fresh client that has not yet requested a token; no session is kept on
	 * this object.
	 */
	public final OAuth2Client createSession()
	{
		// OAuth2Client takes a java.net.URI, so the android Uri is converted first.
		URI uri = URI.create(authUri.toString());

		String user = uri.getSchemeSpecificPart();
		// The credentials, endpoints and redirect URI all come from the factory, keyed by the URI's
		// scheme-specific part.
		ClientCredentials credentials = tokenFactory.createCredentials(user);

		EndpointProvider endpoints = tokenFactory.createEndpoints(user);

		OAuth2Client session = new OAuth2Client(uri, credentials, endpoints);

		session.setRedirectUri(tokenFactory.getRedirectUri(user));
		return session;
	}


	@Override
	public final AuthRequest createRequestForAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthException
	{
		return new OAuth2Request(context, account, authUri);
	}


	@Override
	public final StoredSecret loadStoredSecret(Context context, Account account)
	{
		return createSecret(context, account);
	}

}
