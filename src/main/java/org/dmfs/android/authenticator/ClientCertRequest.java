package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.io.IOException;

import org.dmfs.android.authenticator.auth.AuthHandler;
import org.dmfs.android.authenticator.auth.ClientCertAuthHandler;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;

/**
 * An {@link AuthRequest} that authenticates with a client certificate from the {@link KeyChain} (and Basic credentials).
 */
public final class ClientCertRequest extends AuthRequest
{

	public ClientCertRequest(ClientCertAuthToken token, Uri authUri)
	{
		super(token, authUri);
	}


	public ClientCertRequest(Context context, Account account, Uri authUri) throws AuthenticatorException, IOException, AuthException
	{
		super(context, account, authUri);
	}


	/**
	 * Loads the private key and the certificate chain of the token's KeyChain alias. Must not be called on the main thread.
	 */
	@Override
	public AuthHandler getAuthHandler(Context context) throws AuthException
	{
		ClientCertAuthToken clientCertToken = (ClientCertAuthToken) token;
		String alias = clientCertToken.getAlias();
		try
		{
			return new ClientCertAuthHandler(clientCertToken, alias, alias == null ? null : KeyChain.getPrivateKey(context, alias), alias == null ? null
				: KeyChain.getCertificateChain(context, alias));
		}
		catch (KeyChainException e)
		{
			throw new AuthException("can not load client certificate " + alias, e);
		}
		catch (InterruptedException e)
		{
			throw new AuthException("interrupted while loading client certificate " + alias, e);
		}
	}
}
