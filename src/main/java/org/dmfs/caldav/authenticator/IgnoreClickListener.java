/*
 * Dialog click listener whose onClick is empty; it keeps the activity it is given, but a click
 * runs no code.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * Does nothing when clicked.
 */
final class IgnoreClickListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	IgnoreClickListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// nothing to do
	}
}
