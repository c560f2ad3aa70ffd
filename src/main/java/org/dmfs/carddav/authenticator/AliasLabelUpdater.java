/*
 * Posted to the activity's handler by KeyChainAliasHandler after a key chain alias is chosen, so
 * the widgets are updated on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

import android.text.TextUtils;

import org.dmfs.carddav.lib.ResourceIds;

final class AliasLabelUpdater implements Runnable
{
	final KeyChainAliasHandler callback;

	AliasLabelUpdater(KeyChainAliasHandler callback)
	{
		super();
		this.callback = callback;
	}

	@Override
	public void run()
	{
		// A null or empty alias counts as none: the button then shows the noCertAlias text.
		callback.activity.certAliasButton.setText(TextUtils.isEmpty(callback.activity.alias) ? callback.activity.getString(ResourceIds.noCertAlias)
			: callback.activity.alias);

		// enable the drop button
		callback.activity.clearCertButton.setEnabled(!TextUtils.isEmpty(callback.activity.alias));
	}
}
