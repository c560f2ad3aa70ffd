/*
 * Handles an ignore button by doing nothing; closing the dialog is left to the dialog itself.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class OAuthIgnoreListener implements DialogInterface.OnClickListener
{

	final OAuthAuthenticatorActivity activity;

	OAuthIgnoreListener(OAuthAuthenticatorActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// ignore
	}
}
