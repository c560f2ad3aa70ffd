package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * An auth token, a {@link StoredSecret} that is stored as the auth token of an account and gives access to a server.
 */
public abstract class AuthToken extends StoredSecret
{

	protected AuthToken()
	{
		super();
	}


	protected AuthToken(Context context, Object... fields)
	{
		super(context, fields);
	}


	protected AuthToken(String data)
	{
		super(data);
	}
}
