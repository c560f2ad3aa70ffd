/*
 * Receives the client certificate alias picked through the Android KeyChain, stores it on the
 * activity and posts a runnable to the activity's handler to refresh the certificate controls.
 */
package org.dmfs.caldav.authenticator;

import android.security.KeyChainAliasCallback;

final class AuthenticatorKeyChainAliasCallback implements KeyChainAliasCallback
{
	final AuthenticatorActivity activity;


	AuthenticatorKeyChainAliasCallback(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void alias(String alias)
	{
		// The alias is stored before the post so the runnable reads the new value; it may be null
		// when no certificate was chosen.
		this.activity.certAlias = alias;
		this.activity.handler.post(new AuthenticatorKeyChainAliasUpdateRunnable(this));
	}
}
