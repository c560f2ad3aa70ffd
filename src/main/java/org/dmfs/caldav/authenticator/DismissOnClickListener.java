/*
 * Closes the dialog it is attached to whichever button index is passed in; the activity stored by
 * the constructor is not touched by onClick.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * Just dismiss the dialog
 */
final class DismissOnClickListener implements android.content.DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	DismissOnClickListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
