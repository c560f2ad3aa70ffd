package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;

/**
 * Closes the rename dialog of a {@link MultiselectActivity} and leaves the name as it is.
 */
final class RenameCancelClickListener implements DialogInterface.OnClickListener
{
	final MultiselectActivity activity;


	RenameCancelClickListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
