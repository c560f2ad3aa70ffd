package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class OAuthRetryListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;

	OAuthRetryListener(OAuthAuthenticatorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// remove the dialog to allow for a new one
		this.activity.removeDialog(5);

		// re-launch the request
		this.activity.showDialog(1);
		this.activity.pinnedCertificate = this.activity.serverCertificate;
		this.activity.startLoginThread(this.activity.serverUrl);
	}
}
