package org.dmfs.android.authenticator;

import android.content.DialogInterface;

/**
 * Cancels the {@link OAuth2AuthenticatorActivity} when its progress dialog is cancelled.
 */
final class CancelListener implements DialogInterface.OnCancelListener
{
	private final OAuth2AuthenticatorActivity activity;


	CancelListener(OAuth2AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.setResult(OAuth2AuthenticatorActivity.RESULT_CANCELED);
		activity.finish();
	}
}
