/*
 * A click listener with an empty body, so choosing this button only closes the dialog.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class OAuthIgnoreListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;

	OAuthIgnoreListener(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
