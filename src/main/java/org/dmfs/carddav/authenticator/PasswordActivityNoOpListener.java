/*
 * Dialog button listener whose click does nothing; the click handler ignores the
 * PasswordQueryActivity it holds.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class PasswordActivityNoOpListener implements android.content.DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	PasswordActivityNoOpListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}
}
