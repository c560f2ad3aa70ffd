/*
 * Shows a warning dialog asking the user to accept a server certificate that couldn't be verified.
 * The account, URI and certificate come in the intent. The message names the account and the URI
 * host, then adds the certificate's subject and issuer common names and its SHA1 fingerprint. Yes,
 * no and cancel are handled by listeners that get this activity.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.carddav.lib.StyleIds;

/**
 * Shows a confirmation dialog for unverified certificates.
 * 
 */
public final class AcceptCertificateActivity extends Activity
{

	/**
	 * Filled from the intent in onCreate; the dialog message reads the account name and the URI
	 * host, so both extras must be present.
	 */
	Account account;
	Uri uri;
	X509Certificate certificate;


	/**
	 * Returns the SHA1 digest of the encoded certificate, formatted by CertificateUtils.toHex with ":".
	 * If anything fails it returns an empty string, so no fingerprint is shown.
	 */
	private static String getCertificateFingerprint(X509Certificate cert)
	{
		String sha1 = "";
		try
		{
			// Digests the certificate's encoded form; any failure, including an encoding error,
			// leaves the empty string.
			sha1 = org.dmfs.security.CertificateUtils.toHex(":", org.dmfs.security.CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
			// don't show any fingerprint
		}
		return sha1;
	}


	/**
	 * Get the common names from the certificate principal.
	 */
	private static String getCommonName(X500Principal principal)
	{
		String result = "";
		// getName gives the distinguished name as comma-separated fields. Each field starting with
		// CN in one of the listed casings adds its value with no separator, so "CN=a,OU=b,CN=c"
		// yields "ac".
		String[] elements = principal.getName().split(",");

		for (String field : elements)
		{
			if (field.startsWith("CN=") || field.startsWith("cn=") || field.startsWith("Cn="))
			{
				result += field.substring(3);
			}
		}

		return result;
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		uri = intent.getData();
		account = intent.getParcelableExtra("org.dmfs.ACCOUNT");
		certificate = (X509Certificate) intent.getSerializableExtra("org.dmfs.CERT");

		// This id selects the certificate warning in onCreateDialog; showDialog builds that dialog
		// once and reuses it for the same id.
		showDialog(1929);
	}


	@Override
	protected final Dialog onCreateDialog(int pId)
	{
		switch (pId)
		{
			case 1929:

				// Stays as the details text when the intent carried no certificate.
				String certInfo = "Could not retrieve certificate.";
				if (certificate != null && certificate instanceof X509Certificate)
				{
					X509Certificate cert = certificate;
					String sha1 = getCertificateFingerprint(cert);

					certInfo = "";
					if (cert != null)
					{
						// get the common names from the certificate
						certInfo = this.getString(ResourceIds.certificateSubjectLabel);
						certInfo += getCommonName(cert.getSubjectX500Principal()) + "\n\n";
						certInfo += this.getString(ResourceIds.certificateIssuerLabel);
						certInfo += getCommonName(cert.getIssuerX500Principal()) + "\n\n";
						certInfo += this.getString(ResourceIds.certificateFingerprintLabel);
						certInfo += sha1;
					}
				}

				AlertDialog.Builder dialogBuilder;
				// The builder constructor that takes a theme exists from API 11, so older systems
				// use the default dialog look.
				if (Build.VERSION.SDK_INT > 10)
				{
					dialogBuilder = new AlertDialog.Builder(this, StyleIds.dialogTheme);
				}
				else
				{
					dialogBuilder = new AlertDialog.Builder(this);
				}

				// The message joins the formatted warning, the details intro and the certificate
				// details built above.
				dialogBuilder = dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.getString(ResourceIds.warningTitle))
						.setMessage(this.getString(ResourceIds.certificateWarningFormat, account.name, uri.getHost()) + this.getString(ResourceIds.certificateDetailsIntro) + certInfo)
						.setPositiveButton(android.R.string.yes, new AcceptCertificateListener(this))
						.setNegativeButton(android.R.string.no, new CertificateNegativeClickListener(this))
						.setOnCancelListener(new CertificateCancelListener(this));

				return dialogBuilder.create();
		}
		// No dialog exists for any other id.
		return null;
	}

}
