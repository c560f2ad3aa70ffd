package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * An auth token holding account name, password and realm.
 */
public class UserCredentialsAuthToken extends AuthToken
{
	private String accountName;
	private String password;
	private String realm;


	@Override
	protected final void parse(String data)
	{
		// Fields are read by position: account name, password, realm. This order must match
		// the arguments passed to super in the constructor.
		String[] parts = split(data, 3);
		this.accountName = parts[0];
		this.password = parts[1];
		this.realm = parts[2];
	}


	public final String getAccountName()
	{
		return this.accountName;
	}


	public final String getPassword()
	{
		return this.password;
	}


	public final String getRealm()
	{
		return this.realm;
	}


	@Override
	public final String getType()
	{
		return "user_creds_auth_token";
	}


	/**
	 * Create an auth token.
	 * 
	 * @param context
	 *            The {@link Context} used to create the encrypt the token.
	 * @param accountName
	 *            The account name.
	 * @param password
	 *            The password to access a remote resource.
	 * @param realm
	 *            The realm, or <code>null</code> for any realm.
	 */
	public UserCredentialsAuthToken(Context context, String accountName, String password, String realm)
	{
		// The fields are also set directly, so the getters work without a prior parse.
		super(context, accountName, password, realm);
		this.accountName = accountName;
		this.password = password;
		this.realm = realm;
	}


	/**
	 * Creates a {@link UserCredentialsAuthToken} object from an encrypted secret. The result is encrypted. Use {@link #unprotect(Context)} to access the cleartext
	 * value.
	 * 
	 * @param data
	 *            The encrypted secret.
	 */
	public UserCredentialsAuthToken(String data)
	{
		// Only the encrypted data is handed on. The fields stay null here until parse fills them.
		super(data);
	}

	/*
	 * Parcelable
	 */

	UserCredentialsAuthToken()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new UserCredentialsAuthTokenCreator();
}
