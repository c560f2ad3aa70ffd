package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;

/**
 * Listener for dismiss click events of dialogs in the the {@link PasswordQuery} activity.
 * 
 * 
 */
final class DismissClickListener implements DialogInterface.OnClickListener
{
	final PasswordQuery passwordQuery;


	DismissClickListener(PasswordQuery passwordQuery)
	{
		this.passwordQuery = passwordQuery;
	}


	/**
	 * Does nothing. The dialog is dismissed and the activity stays open for another try.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
