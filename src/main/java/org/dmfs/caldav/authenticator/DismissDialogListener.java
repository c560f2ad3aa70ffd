/*
 * A click listener that does nothing itself, so an AlertDialog button using it simply closes the
 * dialog.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;

	DismissDialogListener(GetAccountNameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
