package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.R;

/**
 * Uses a client certificate to authenticate the client with the server.
 * 
 */
public class ClientCert extends AuthMethod
{

	private final String accountType;


	/**
	 * The account type is read from resources once, at construction.
	 */
	public ClientCert(final Context context, final Uri authUri)
	{
		super(authUri);
		accountType = context.getString(R.string.account_type);
	}


	private static ClientCertSecret createSecret(Context context, Account account)
	{
		// The secret is looked up by the name AuthAccountName gives for this account and is loaded
		// before it is returned.
		final ClientCertSecret secret = new ClientCertSecret(AuthAccountName(context, account));
		secret.load(context);
		return secret;
	}


	@Override
	public final String getAccountType(Context context)
	{
		return accountType;
	}


	@Override
	public final AuthRequest createRequestFromSecret(Context context, StoredSecret secret)
	{
		// Only a ClientCertSecret carries the user name, password, alias and realm the token is built
		// from, so any other secret type is rejected.
		if (!(secret instanceof ClientCertSecret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getType());
		}

		return new ClientCertRequest(new ClientCertAuthToken(context, ((ClientCertSecret) secret).getUserName(), ((ClientCertSecret) secret)
			.getPassword(), ((ClientCertSecret) secret).getAlias(), ((ClientCertSecret) secret).getRealm()), authUri);

	}


	@Override
	public final AuthRequest createRequestFromToken(AuthToken token)
	{
		// The token must be a ClientCertAuthToken, or the cast throws ClassCastException.
		return new ClientCertRequest((ClientCertAuthToken) token, authUri);
	}


	@Override
	protected final AuthToken loadAuthToken(Context context, Account account)
	{
		ClientCertSecret secret = createSecret(context, account);
		secret.load(context);
		// The token is built directly from the stored user name, password, alias and realm, and nothing
		// is fetched here.
		return new ClientCertAuthToken(context, secret.getUserName(), secret.getPassword(), secret.getAlias(), secret.getRealm());
	}


	@Override
	public final AuthRequest createRequestForAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthException
	{
		return new ClientCertRequest(context, account, authUri);
	}


	@Override
	public final StoredSecret loadStoredSecret(Context context, Account account)
	{
		return createSecret(context, account);
	}

}
