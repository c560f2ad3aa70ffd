/*
 * Dialog button listener whose onClick is empty, so a click triggers no action of its own; the
 * stored activity is not read here.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class NoOpWebCalClickListener implements DialogInterface.OnClickListener
{
	final WebCalAuthenticatorActivity activity;


	NoOpWebCalClickListener(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}

}
