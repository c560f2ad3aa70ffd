package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * A client certificate
 */
public class ClientCertSecret extends StoredSecret
{
	private String accountName;
	private String password;
	private String alias;
	private String realm;


	/**
	 * Fields are read by position: account name, password, alias, realm. This order must
	 * match the arguments passed to super in the constructor.
	 */
	@Override
	protected final void parse(String data)
	{
		String[] parts = split(data, 4);
		this.accountName = parts[0];
		this.password = parts[1];
		this.alias = parts[2];
		this.realm = parts[3];
	}


	public final String getAccountName()
	{
		return this.accountName;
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
	 * @param accountName
	 *            The account name.
	 * @param password
	 *            The password.
	 * @param alias
	 *            The KeyChain alias of the client certificate and its private key, or <code>null</code>.
	 * @param realm
	 *            The realm, or <code>null</code> for any realm.
	 */
	public ClientCertSecret(Context context, String accountName, String password, String alias, String realm)
	{
		// The fields are also set directly, so the getters return these values without a prior
		// parse.
		super(context, accountName, password, alias, realm);
		this.accountName = accountName;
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
