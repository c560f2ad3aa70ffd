package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;
import android.net.Uri;

import javax.net.ssl.SSLException;

import org.dmfs.dav.TlsSocketFactory;

/**
 * Continue adding the account, checking whether the certificate matches the host name
 */
final class VerifyOnClickListener
		implements android.content.DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	VerifyOnClickListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		this.activity.serverCertificate = this.activity.untrustedCertificate;
		this.activity.noHostnameVerification = false;

		try
		{
			TlsSocketFactory.defaultVerifier.verify(Uri.parse(this.activity.serverUrl).getHost(), this.activity.serverCertificate);
		}
		catch (SSLException e)
		{
			this.activity.noHostnameVerification = true;
		}

		this.activity.startVerification(); // shows the progress dialog and starts the check
	}
}
