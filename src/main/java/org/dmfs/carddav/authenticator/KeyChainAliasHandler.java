package org.dmfs.carddav.authenticator;

import android.security.KeyChainAliasCallback;

/**
 * This is the callback that will be called when some key chain alias was chosen.
 */
final class KeyChainAliasHandler implements KeyChainAliasCallback
{
	final AuthenticatorActivity activity;

	KeyChainAliasHandler(AuthenticatorActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void alias(String alias)
	{
		// The alias is null when the user picked nothing; AliasLabelUpdater handles that case.
		activity.alias = alias;

		// update the button's text
		activity.handler.post(new AliasLabelUpdater(this));
	}
}
