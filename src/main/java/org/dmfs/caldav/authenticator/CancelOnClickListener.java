/*
 * Dialog button listener whose click only dismisses its dialog, leaving the PasswordQueryActivity
 * it holds untouched.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class CancelOnClickListener implements android.content.DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	CancelOnClickListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
