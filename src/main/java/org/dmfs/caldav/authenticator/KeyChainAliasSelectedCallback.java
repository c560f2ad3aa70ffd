/*
 * Receives the client certificate alias picked through the Android KeyChain, stores it on the
 * WebCal activity and posts a runnable that updates its certificate buttons.
 */
package org.dmfs.caldav.authenticator;

import android.security.KeyChainAliasCallback;

final class KeyChainAliasSelectedCallback implements KeyChainAliasCallback
{
	final WebCalAuthenticatorActivity activity;


	KeyChainAliasSelectedCallback(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void alias(String alias)
	{
		// The alias is set before posting so the runnable sees it; it can be null.
		this.activity.alias = alias;
		this.activity.handler.post(new KeyChainAliasUpdateRunnable(this));
	}
}
