/*
 * Ignores the click on its dialog button; the dialog handles its own dismissal.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class MMePasswordDismissListener implements DialogInterface.OnClickListener
{

	final MMePasswordQueryActivity activity;

	MMePasswordDismissListener(MMePasswordQueryActivity activity)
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
