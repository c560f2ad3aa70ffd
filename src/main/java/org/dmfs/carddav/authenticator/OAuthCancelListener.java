/*
 * When the dialog is cancelled, interrupts the login thread and finishes the activity at once,
 * without waiting for the thread to stop.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class OAuthCancelListener implements DialogInterface.OnCancelListener
{
	final OAuthAuthenticatorActivity activity;

	OAuthCancelListener(OAuthAuthenticatorActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// If no login thread exists, cancelling has no further effect here and the activity stays
		// open.
		if (activity.loginThread != null)
		{
			activity.loginThread.interrupt();
			activity.finish();
		}
	}

}
