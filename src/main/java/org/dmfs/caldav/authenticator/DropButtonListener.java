/*
 * Click listener that clears the chosen client certificate by nulling the activity's certificate
 * alias, resetting the certificate button label and disabling the pick button.
 */
package org.dmfs.caldav.authenticator;

import android.view.View;
import android.widget.Button;

import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.log.Log2;

/**
 * Removes the preselected client certificate.
 */
final class DropButtonListener implements View.OnClickListener
{
	final AuthenticatorActivity activity;


	DropButtonListener(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(View v)
	{
		Log2.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "on drop");
		// Nulling the alias drops the stored choice, while the two view updates below only change
		// what the user sees.
		activity.certAlias = null;
		((Button) activity.findViewById(ViewIds.clientCertButton)).setText(SyncConstants.selectCertificate);
		activity.pickCertButton.setEnabled(false);
	}
}
