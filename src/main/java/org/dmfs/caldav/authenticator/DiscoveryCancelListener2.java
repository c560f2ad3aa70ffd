package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * Cancels the discovery task.
 */
final class DiscoveryCancelListener2 implements DialogInterface.OnCancelListener
{
	final AuthenticatorActivity activity;


	DiscoveryCancelListener2(AuthenticatorActivity activity)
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
