/*
 * On retry, replaces dialog 5 with dialog 1 and starts the OAuth step again, trusting the
 * certificate seen last time.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class OAuthRetryListener implements DialogInterface.OnClickListener
{
	final OAuthAuthenticatorActivity activity;

	OAuthRetryListener(OAuthAuthenticatorActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(5);

		activity.showDialog(1);
		// The background threads add serverCertificate as trusted, so the next attempt accepts
		// this certificate.
		activity.serverCertificate = activity.certificate;

		if (activity.defaultState == 2)
		{
			activity.startTokenRefresh(activity.url);
		}
		else
		{
			// With the name cleared, the discovery thread fetches it again.
			activity.accountName = null;
			activity.startLogin(activity.url);
		}
	}
}
