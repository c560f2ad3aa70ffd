package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Listener for the cancel event of the "verifying password" dialog.
 * 
 * 
 */
final class PasswordQueryCancelListener implements DialogInterface.OnCancelListener
{
	final PasswordQuery passwordQuery;


	PasswordQueryCancelListener(PasswordQuery passwordQuery)
	{
		this.passwordQuery = passwordQuery;
	}


	/**
	 * Runs on the UI thread. It waits until verify returns, and verifyThread must be non-null
	 * here.
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		passwordQuery.verifyThread.cancel();

		try
		{
			/*
			 * Join just to make sure the thread is dead.
			 */
			passwordQuery.verifyThread.join();
		}
		catch (InterruptedException e)
		{
			Log.e("org.dmfs.dialogtoolbox.activities.PasswordQuery", "thread canceled");
		}

		passwordQuery.verifyThread = null;
	}
}
