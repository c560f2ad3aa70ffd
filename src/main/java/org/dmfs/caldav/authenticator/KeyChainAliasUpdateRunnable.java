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
		this.keyChainCallback.activity.certButton.setText(TextUtils.isEmpty(this.keyChainCallback.activity.certAlias) ? this.keyChainCallback.activity
			.getString(SyncConstants.no_certificate) : this.keyChainCallback.activity.certAlias);
		this.keyChainCallback.activity.pickCertButton.setEnabled(!TextUtils.isEmpty(this.keyChainCallback.activity.certAlias));
	}

}
