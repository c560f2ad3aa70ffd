package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * An auth token containing a client certificate and its private key.
 */
public class ClientCertAuthToken extends AuthToken
{
	private String alias;
	private String password;
	private String key;
	private String realm;


	/**
	 * Fields are read by position: alias, password, key, realm. This order must match the
	 * arguments passed to super in the constructor.
	 */
	@Override
	protected final void parse(String data)
	{
		String[] parts = split(data, 4);
		this.alias = parts[0];
		this.password = parts[1];
		this.key = parts[2];
		this.realm = parts[3];
	}


	public final String getAlias()
	{
		return this.alias;
	}


	public final String getPassword()
	{
		return this.password;
	}


	public final String getKey()
	{
		return this.key;
	}


	public final String getRealm()
	{
		return this.realm;
	}


	@Override
	public final String getType()
	{
		return "client_cert_auth_token";
	}


	/**
	 * Create an auth token.
	 * 
	 * @param context
	 *            The {@link Context} used to create the encrypt the token.
	 * @param alias
	 *            The alias of the certificate and key.
	 * @param password
	 *            The password to access a remote resource.
	 * @param key
	 *            The private key corresponding to the certificate.
	 * @param realm
	 *            The realm, or <code>null</code> for any realm.
	 */
	public ClientCertAuthToken(Context context, String alias, String password, String key, String realm)
	{
		// The fields are also set directly, so the getters return these values without a prior
		// parse.
		super(context, alias, password, key, realm);
		this.alias = alias;
		this.password = password;
		this.key = key;
		this.realm = realm;
	}


	/**
	 * Creates a {@link ClientCertAuthToken} object from an encrypted secret. The result is encrypted. Use {@link #unprotect(Context)} to access the cleartext value.
	 * 
	 * @param data
	 *            The encrypted secret.
	 */
	public ClientCertAuthToken(String data)
	{
		// Only the encrypted data is handed on. The fields stay null here, so the getters return
		// null until parse fills them.
		super(data);
	}

	/*
	 * Parcelable
	 */

	ClientCertAuthToken()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new ClientCertAuthTokenCreator();
}
