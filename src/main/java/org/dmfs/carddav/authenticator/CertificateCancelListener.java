package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;


/**
 * Closes an {@link AcceptCertificateActivity} when its dialog is canceled.
 */
final class CertificateCancelListener implements DialogInterface.OnCancelListener
{
	private final AcceptCertificateActivity activity;


	CertificateCancelListener(AcceptCertificateActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
