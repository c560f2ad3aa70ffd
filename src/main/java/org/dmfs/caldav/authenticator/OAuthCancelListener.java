/*
 * Lets cancelling the login progress dialog stop the running login thread and close the OAuth
 * activity.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class OAuthCancelListener implements DialogInterface.OnCancelListener
{
	final OAuthAuthenticatorActivity activity;

	OAuthCancelListener(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// If no login thread exists, cancelling only closes the dialog and the activity stays
		// open.
		if (this.activity.loginThread != null)
		{
			this.activity.loginThread.interrupt();
			this.activity.finish();
		}
	}
}
