/*
 * Clears the chosen certificate alias when its button is clicked, then resets the alias button
 * label and disables the clear button.
 */
package org.dmfs.carddav.authenticator;

import android.view.View;
import android.widget.Button;

import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.log.Log2;

final class ClearAliasClickListener implements View.OnClickListener {
	final AuthenticatorActivity activity;

	ClearAliasClickListener(AuthenticatorActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(android.view.View v) {
		Log2.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "on drop");

		// The alias is dropped before the widgets change, so the label and the button state match
		// the new empty alias.
		activity.alias = null;

		// update button text
		((Button) activity.findViewById(ItemIds.certAliasButton)).setText(ResourceIds.noCertAlias);
		// disable the drop button
		activity.clearCertButton.setEnabled(false);
	}

}
