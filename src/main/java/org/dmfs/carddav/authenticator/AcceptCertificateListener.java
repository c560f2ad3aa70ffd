package org.dmfs.carddav.authenticator;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Build;

import javax.net.ssl.SSLException;

import org.dmfs.dav.TlsSocketFactory;
import org.dmfs.dav.TrustStore;
import org.dmfs.security.CertificateUtils;

/**
 * Handles the confirmation of an untrusted certificate.
 * <p>
 * Adds the certificate to the trust store, stores it with the account on older platforms and disables host name verification for the account if the host
 * name doesn't match the certificate.
 */

final class AcceptCertificateListener implements DialogInterface.OnClickListener
{
	final AcceptCertificateActivity activity;


	AcceptCertificateListener(AcceptCertificateActivity myActivity)
	{
		activity = myActivity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(1929);
		// store the certificate
		AccountManager accountManager = AccountManager.get(activity);

		try
		{
			new TrustStore(activity).addCertificate(activity.certificate).save();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (Build.VERSION.SDK_INT < 14)
		{
			// add the certificate to the account
			final String fingerprint = CertificateUtils.encode(activity.certificate);

			accountManager.setUserData(activity.account, "CERT", fingerprint);
		}

		// try if hostname verification works
		try
		{
			TlsSocketFactory.defaultVerifier.verify(activity.uri.getHost(), activity.certificate);
		}
		catch (SSLException e)
		{
			// no -> disable it
			accountManager.setUserData(activity.account, "no_hostname_verification", "true");
		}

		activity.finish();
	}
}
