package org.dmfs.android.authenticator.credentials;

/**
 * AuthToken. We need our own class here because we need the dsId as well.
 */
public final class AuthToken2
{

	/**
	 * Either field is null when the response lacked the matching key.
	 */
	public final String dsId;
	public final String authToken;


	public AuthToken2(String dsId, String authToken)
	{
		this.dsId = dsId;
		this.authToken = authToken;
	}
}
