package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * An auth token holding user name, password and realm.
 */
public class UserCredentialsAuthToken extends AuthToken
{
	private String userName;
	private String password;
	private String realm;


	@Override
	protected final void parse(String data)
	{
		// Fields are read by position: user name, password, realm. This order must match
		// the arguments passed to super in the constructor.
		String[] parts = split(data, 3);
		this.userName = parts[0];
		this.password = parts[1];
		this.realm = parts[2];
	}


	public final String getUserName()
	{
		return this.userName;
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
	 * @param userName
	 *            The user name to access a remote resource.
	 * @param password
	 *            The password to access a remote resource.
	 * @param realm
	 *            The realm, or <code>null</code> for any realm.
	 */
	public UserCredentialsAuthToken(Context context, String userName, String password, String realm)
	{
		// The fields are also set directly, so the getters work without a prior parse.
		super(context, userName, password, realm);
		this.userName = userName;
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
