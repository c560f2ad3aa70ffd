/*
 * When its dialog is cancelled, interrupts the activity's login thread and closes the activity; if
 * there is no login thread, cancelling does nothing here.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * Cancels the discovery task.
 */
final class CalDavDiscoveryCancelListener implements DialogInterface.OnCancelListener
{
	final AuthenticatorActivity activity;


	CalDavDiscoveryCancelListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel discovery thread and stop activity
		if (activity.loginThread != null)
		{
			activity.loginThread.interrupt();
			activity.finish();
		}
	}
}
