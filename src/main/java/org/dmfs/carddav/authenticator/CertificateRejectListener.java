package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;


/**
 * Rejects the server certificate shown by the setup form: closes the dialog and leaves the user on the form.
 */
final class CertificateRejectListener implements DialogInterface.OnClickListener
{
	private final AuthenticatorActivity activity;


	CertificateRejectListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(5);
	}
}
