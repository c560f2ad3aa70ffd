/*
 * Cancel handler for a dialog during calendar discovery; it interrupts the activity's checkThread
 * and closes the activity.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class DiscoveryCancelListener implements DialogInterface.OnCancelListener
{
	final WebCalAuthenticatorActivity activity;


	DiscoveryCancelListener(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// interrupt the calendar discovery thread if there is one
		if (this.activity.checkThread != null)
		{
			// When checkThread is null, cancelling does nothing here and the activity stays open.
			this.activity.checkThread.interrupt();
			this.activity.finish();
		}
	}

}
