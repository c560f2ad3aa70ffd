/*
 * After the user accepts an untrusted certificate, it trusts that certificate, decides whether
 * host-name checks must be skipped, and restarts verification.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;
import android.net.Uri;

import javax.net.ssl.SSLException;

import org.dmfs.dav.TlsSocketFactory;

final class PasswordRetryClickListener implements
		android.content.DialogInterface.OnClickListener
{
	final PasswordQueryActivity activity;


	PasswordRetryClickListener(PasswordQueryActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		// accept the certificate
		this.activity.trustedCertificate = this.activity.untrustedCertificate;

		// check if the hostname matches
		this.activity.skipHostnameVerification = false;
		// The skip flag is reset first and set only if the certificate does not match the server
		// URL's host, so an earlier skip does not carry over.
		try
		{
			TlsSocketFactory.defaultVerifier
					.verify(
							Uri.parse(this.activity.serverUrl)
									.getHost(),
							this.activity.trustedCertificate);
		}
		catch (SSLException e2)
		{
			// oh the hostname doesn't match either...
			this.activity.skipHostnameVerification = true;
		}

		// from here we go on
		this.activity.startVerification();
	}
}
