/*
 * Click handler that drops the chosen client certificate: it clears the activity's alias, resets
 * the certificate button label to the no-certificate text and disables the clear button.
 */
package org.dmfs.caldav.authenticator;

import android.view.View;
import android.widget.Button;

import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.log.Log2;

final class ClearCertificateClickListener implements View.OnClickListener
{
	final WebCalAuthenticatorActivity activity;


	ClearCertificateClickListener(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onClick(View v)
	{
		Log2.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "on drop");
		this.activity.alias = null;
		((Button) this.activity.findViewById(ViewIds.client_cert_button)).setText(SyncConstants.no_certificate);
		// This leaves the same state that KeyChainAliasUpdateRunnable produces for an empty alias.
		this.activity.clearCertButton.setEnabled(false);
	}

}
