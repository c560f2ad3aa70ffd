/*
 * Ignores the button click on its dialog; whatever dismissing happens is up to the dialog, not
 * this listener.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class GetAccountNameDismissListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;

	GetAccountNameDismissListener(GetAccountNameActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}
}
