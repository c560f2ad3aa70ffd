/*
 * Holds an OAuth2 access token with its expiry time, scope and refresh token. The public
 * constructor hands the values to AuthToken in the order access token, expiry, scope, refresh
 * token, and parse reads them back by those same positions.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcelable;

public class OAuth2AuthToken extends AuthToken
{
	private String	accessToken;
	private long	expiryTime;
	private String	scope;
	private String	refreshToken;


	@Override
	protected final void parse(String data)
	{
		// Four fields by position; the expiry goes through Long.parseLong, so a non-numeric value
		// throws NumberFormatException.
		String[] parts = split(data, 4);
		this.accessToken = parts[0];
		this.expiryTime = Long.parseLong(parts[1]);
		this.scope = parts[2];
		this.refreshToken = parts[3];
	}


	public final String getAccessToken()
	{
		return this.accessToken;
	}


	public final long getExpiryTime()
	{
		return this.expiryTime;
	}


	@Override
	public final String getType()
	{
		return "oauth2_access_code";
	}


	public OAuth2AuthToken(Context context, String accessToken, Long expiryTime, String scope)
	{
		super(context, accessToken, expiryTime, scope, null);
		this.accessToken = accessToken;
		// Unboxing the Long here throws NullPointerException when expiryTime is null.
		this.expiryTime = expiryTime;
		this.scope = scope;
		this.refreshToken = null;
	}


	public OAuth2AuthToken(String data)
	{
		super(data);
	}

	/*
	 * Parcelable
	 */

	OAuth2AuthToken()
	{
		super();
	}

	// create a parcelable creator
	public static final Parcelable.Creator CREATOR = new OAuth2AuthTokenCreator();
}
