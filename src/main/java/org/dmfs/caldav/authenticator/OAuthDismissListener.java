/*
 * A click listener with an empty body, so the dialog button just closes the dialog.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class OAuthDismissListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;

	OAuthDismissListener(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{

	}
}
