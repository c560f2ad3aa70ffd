package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

import org.dmfs.android.authenticator.credentials.AuthToken2;

/**
 * Auth token containing dsid, authToken, token, scope and a timestamp
 */
public class MMeAuthToken extends AuthToken
{
	private AuthToken2 credentials;
	private String token;
	private String scope;
	private long timestamp;


	@Override
	protected final void parse(String data)
	{
		// The five-field layout is dsId, authToken, timestamp, token, scope. The catch also takes
		// NumberFormatException from parseLong, since that is an IllegalArgumentException.
		try {
			String[] parts = split(data, 5);
			this.credentials = new AuthToken2(parts[0], parts[1]);
			this.timestamp = Long.parseLong(parts[2]);
			this.token = parts[3];
			this.scope = parts[4];
		}
		catch (IllegalArgumentException e)
		{
			// fall back to the three-field format without token and scope
			String[] parts = split(data, 3);
			// In this layout, token and scope are set to null.
			this.credentials = new AuthToken2(parts[0], parts[1]);
			this.timestamp = Long.parseLong(parts[2]);
			this.token = null;
			this.scope = null;
		}
	}


	public final AuthToken2 getCredentials()
	{
		return this.credentials;
	}


	@Override
	public final String getType()
	{
		return "mme_authtoken";
	}


	/**
	 * Create an auth token.
	 * 
	 * @param context
	 *            The {@link Context} used to create the encrypt the token.
	 * @param credentials
	 *            The plain auth token.
	 * @param token
	 *            The token.
	 * @param scope
	 *            The scope.
	 */
	public MMeAuthToken(Context context, AuthToken2 credentials, String token, String scope)
	{
		// The values are passed in the same order that parse reads them: dsId, authToken,
		// timestamp, token, scope.
		super(context, credentials.dsId, credentials.authToken, Long.toString(System.currentTimeMillis()), token, scope);
		this.credentials = credentials;
		this.token = token;
		this.scope = scope;
		this.timestamp = System.currentTimeMillis();
	}


	/**
	 * Creates a {@link MMeAuthToken} object from an encrypted auth token. The result is encrypted. Use {@link #unprotect(Context)} to access the cleartext
	 * value.
	 * 
	 * @param data
	 *            The encrypted auth token.
	 */
	public MMeAuthToken(String data)
	{
		// Only the encrypted data is handed on. The fields stay unset until parse fills them.
		super(data);
	}

	/*
	 * Parcelable
	 */

	MMeAuthToken()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new MMeAuthTokenCreator();
}
