package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * A secret for client certificate authentication: user name, password, the KeyChain alias of the certificate and realm.
 */
public class ClientCertSecret extends StoredSecret
{
	private String userName;
	private String password;
	private String alias;
	private String realm;


	/**
	 * Fields are read by position: user name, password, alias, realm. This order must
	 * match the arguments passed to super in the constructor.
	 */
	@Override
	protected final void parse(String data)
	{
		String[] parts = split(data, 4);
		this.userName = parts[0];
		this.password = parts[1];
		this.alias = parts[2];
		this.realm = parts[3];
	}


	public final String getUserName()
	{
		return this.userName;
	}


	public final String getPassword()
	{
		return this.password;
	}


	public final String getAlias()
	{
		return this.alias;
	}


	public final String getRealm()
	{
		return this.realm;
	}


	@Override
	public final String getType()
	{
		return "client_cert_secret";
	}


	/**
	 * Create a secret.
	 * 
	 * @param userName
	 *            The user name.
	 * @param password
	 *            The password.
	 * @param alias
	 *            The KeyChain alias of the client certificate and its private key, or <code>null</code>.
	 * @param realm
	 *            The realm, or <code>null</code> for any realm.
	 */
	public ClientCertSecret(Context context, String userName, String password, String alias, String realm)
	{
		// The fields are also set directly, so the getters return these values without a prior
		// parse.
		super(context, userName, password, alias, realm);
		this.userName = userName;
		this.password = password;
		this.alias = alias;
		this.realm = realm;
	}


	/**
	 * Creates a {@link ClientCertSecret} object from an encrypted secret. The result is encrypted. Use {@link #unprotect(Context)} to access the cleartext
	 * value.
	 * 
	 * @param data
	 *            The encrypted secret.
	 */
	public ClientCertSecret(String data)
	{
		// Only the encrypted data is handed on. The fields stay null here until parse fills them.
		super(data);
	}

	/*
	 * Parcelable
	 */

	ClientCertSecret()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new ClientCertSecretCreator();
}
