/*
 * Passes the cancelling of a dialog, for example by the back key, on to
 * OAuth2PasswordCheck.onCancelled().
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;

final class OAuth2CancelListener implements DialogInterface.OnCancelListener
{

	final OAuth2PasswordCheck check;

	OAuth2CancelListener(OAuth2PasswordCheck check)
	{
		super();
		this.check = check;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		check.onCancelled();
	}

}
