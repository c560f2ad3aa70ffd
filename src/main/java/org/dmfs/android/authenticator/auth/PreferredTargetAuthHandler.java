package org.dmfs.android.authenticator.auth;

import java.util.List;

import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;

/**
 * A target authentication handler that uses a fixed list of preferred auth schemes.
 * 
 */

public final class PreferredTargetAuthHandler extends DefaultTargetAuthenticationHandler
{
	/**
	 * Returned as is for every challenge. The list is not copied, so callers must not change it
	 * later.
	 */
	private final List authPreferences;


	/**
	 * @param authPreferences
	 *            the names of the auth schemes in order of preference
	 */
	public PreferredTargetAuthHandler(List authPreferences)
	{
		super();
		this.authPreferences = authPreferences;

	}


	@Override
	protected final List getAuthPreferences()
	{
		return authPreferences;
	}

}
