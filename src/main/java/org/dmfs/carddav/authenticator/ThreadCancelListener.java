/*
 * When the dialog is cancelled, interrupts the activity's worker thread and finishes the activity
 * at once; with no worker thread, nothing happens.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class ThreadCancelListener implements DialogInterface.OnCancelListener
{

	final AuthenticatorActivity activity;


	ThreadCancelListener(AuthenticatorActivity activity)
	{
		super();
		this.activity = activity;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.workerThread != null)
		{
			activity.workerThread.interrupt();
			activity.finish();
		}
	}

}
