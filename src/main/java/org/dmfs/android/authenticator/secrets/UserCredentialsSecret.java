package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * user name / password secret.
 */
public class UserCredentialsSecret extends StoredSecret
{

	private String userName;
	private String password;
	private String realm;


	@Override
	protected final void parse(String data)
	{
		// Fields are read by position: user name, password, realm. This order must match
		// the constructor's super call.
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
		return "user_creds_secret";
	}


	/**
	 * Create a secret.
	 * 
	 * @param userName
	 *            The user name.
	 * @param password
	 *            The password.
	 * @param realm
	 *            The realm, or <code>null</code> for any realm.
	 */
	public UserCredentialsSecret(Context context, String userName, String password, String realm)
	{
		// The fields are also set directly, so the getters work without a prior parse.
		super(context, userName, password, realm);
		this.userName = userName;
		this.password = password;
		this.realm = realm;
	}


	/**
	 * Creates a {@link UserCredentialsSecret} object from an encrypted secret. The result is encrypted. Use {@link #unprotect(Context)} to access the cleartext
	 * value.
	 * 
	 * @param data
	 *            The encrypted secret.
	 */
	public UserCredentialsSecret(String data)
	{
		// Only the encrypted data is handed on. The fields stay null here until parse fills them.
		super(data);
	}

	/*
	 * Parcelable
	 */

	UserCredentialsSecret()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new UserCredentialsSecretCreator();
}
