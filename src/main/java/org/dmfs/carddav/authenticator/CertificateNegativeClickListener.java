package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;


/**
 * Rejects the certificate shown by an {@link AcceptCertificateActivity}: closes the dialog and the activity.
 */
final class CertificateNegativeClickListener implements DialogInterface.OnClickListener
{
	private final AcceptCertificateActivity activity;


	CertificateNegativeClickListener(AcceptCertificateActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(1929);
		activity.finish();
	}
}
