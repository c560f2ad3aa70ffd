/*
 * Dialog click listener whose onClick is empty, so pressing the button it is attached to runs no
 * code of its own.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * Dismiss dialog fragment.
 */
final class DismissClickListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	DismissClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// nothing to do
	}

}
