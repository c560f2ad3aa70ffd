/*
 * Handles retrying with a server certificate in the WebCal flow. It swaps the dialogs and keeps
 * the certificate as customCertificate, then adds it to the TrustStore and saves it. It checks the
 * certificate against the host of the activity's URL and then restarts the URL check. When the
 * hostname check throws, hostname verification is disabled for the activity.
 */
package org.dmfs.caldav.authenticator;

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

final class CertificateRetryClickListener implements DialogInterface.OnClickListener
{
	final WebCalAuthenticatorActivity activity;


	CertificateRetryClickListener(WebCalAuthenticatorActivity activity)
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
			(new TrustStore(this.activity)).addCertificate(this.activity.serverCertificate).save();
			// The hostname check runs only when adding and saving did not throw.
			try
			{
				TlsSocketFactory.defaultVerifier.verify(Uri.parse(this.activity.getUrl()).getHost(), this.activity.serverCertificate);
			}
			catch (SSLException e)
			{
				// A mismatch does not stop the flow; it only turns off hostname verification
				// before the URL check is retried.
				WebCalAuthenticatorActivity.disableHostnameVerification(this.activity);
			}
		}
		catch (KeyStoreException e)
		{
			// Storage failures are printed only; startUrlCheck below runs in every case.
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

		this.activity.startUrlCheck(this.activity.url);
	}
}
