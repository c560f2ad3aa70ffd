/*
 * Holds an OAuth2 refresh token together with a client id and client secret. The public
 * constructor passes them to StoredSecret in that order, and parse splits stored data into three
 * parts read back in the same positions.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

/**
 * An access code retrieved from an OAuth2 server
 */
public class OAuth2Secret extends StoredSecret
{
	private String	refreshToken;
	private String	clientId;
	private String	clientSecret;


	@Override
	protected final void parse(String data)
	{
		String[] parts = split(data, 3);
		this.refreshToken = parts[0];
		this.clientId = parts[1];
		this.clientSecret = parts[2];
	}


	public final String getRefreshToken()
	{
		// The field is null until the constructor or parse sets it, and also when null was passed
		// in; either way the getter throws instead of returning null.
		if (this.refreshToken == null)
		{
			throw new IllegalStateException("refresh token has not been unprotected yet. Forgot to call unprotect(Context)?");
		}
		return this.refreshToken;
	}


	@Override
	public final String getType()
	{
		return "oauth2_secret";
	}


	public OAuth2Secret(Context context, String refreshToken, String clientId, String clientSecret)
	{
		super(context, refreshToken, clientId, clientSecret);
		this.refreshToken = refreshToken;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}


	public OAuth2Secret(String data)
	{
		super(data);
	}
	
	
	/*
	 * Parcelable
	 */
	
	OAuth2Secret()
	{
		super();
	}
	
	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new OAuth2SecretCreator();
}
