/*
 * Handles acceptance of the server certificate from the dialog. It replaces dialog 5 with dialog 1
 * and makes the server certificate the activity's custom certificate. It then adds the certificate
 * to the persisted trust store and decides whether host-name checks must be disabled. Finally it
 * restarts the auth check for the activity's URL.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.dmfs.dav.TlsSocketFactory;
import org.dmfs.dav.TrustStore;

final class CertificateAcceptListener implements
		android.content.DialogInterface.OnClickListener
{
	final AuthenticatorActivity activity;


	CertificateAcceptListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.activity.removeDialog(5);
		this.activity.showDialog(1);

		this.activity.customCertificate = this.activity.serverCertificate;

		try
		{
			this.activity.customCertificate = this.activity.serverCertificate;
			new TrustStore(this.activity)
					.addCertificate(
							this.activity.serverCertificate)
					.save();

			// noHostnameVerification ends up true if the certificate does not match the URL's host
			// or a host mismatch was already recorded, and false otherwise.
			try
			{
				// check the hostname - we accept the certificate anyway
				TlsSocketFactory.defaultVerifier
						.verify(
								Uri.parse(
										this.activity
												.getUrl())
										.getHost(),
								this.activity.serverCertificate);
				// the hostname matches
				this.activity.noHostnameVerification = this.activity.hostMismatch;
			}
			catch (SSLException e2)
			{
				// oh the hostname doesn't match either...
				this.activity.noHostnameVerification = true;
			}
		}
		catch (KeyStoreException e)
		{
			// Trust store errors are only printed and the auth check still runs; on API levels
			// below 14, customCertificate still carries the certificate to discovery.
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Restarts discovery, which now uses the updated trust store and host-name flag.
		this.activity.startAuthCheck(this.activity.url);

	}
}
