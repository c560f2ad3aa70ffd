/*
 * Updates the WebCal activity's certificate alias button and clear button from the stored alias;
 * it runs on the activity's handler.
 */
package org.dmfs.caldav.authenticator;

import android.text.TextUtils;

import org.dmfs.caldav.lib.SyncConstants;

final class KeyChainAliasUpdateRunnable implements Runnable
{
	final KeyChainAliasSelectedCallback keyChainCallback;


	KeyChainAliasUpdateRunnable(KeyChainAliasSelectedCallback keyChainCallback)
	{
		this.keyChainCallback = keyChainCallback;
	}


	@Override
	public final void run()
	{
		// A null or empty alias shows the no-certificate text and disables clearCertButton; any
		// other alias becomes the label and enables clearing, so the clear button is usable only
		// while an alias is set.
		this.keyChainCallback.activity.certAliasButton.setText(TextUtils.isEmpty(this.keyChainCallback.activity.alias) ? this.keyChainCallback.activity
			.getString(SyncConstants.no_certificate) : this.keyChainCallback.activity.alias);
		this.keyChainCallback.activity.clearCertButton.setEnabled(!TextUtils.isEmpty(this.keyChainCallback.activity.alias));
	}

}
