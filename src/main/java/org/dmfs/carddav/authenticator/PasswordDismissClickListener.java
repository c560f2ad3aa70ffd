/*
 * Button listener that only dismisses its own dialog; the stored activity is not used on click.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class PasswordDismissClickListener implements
		android.content.DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	PasswordDismissClickListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
