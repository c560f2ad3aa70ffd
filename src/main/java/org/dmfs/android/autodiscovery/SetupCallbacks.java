package org.dmfs.android.autodiscovery;

import android.net.Uri;

/**
 * Implemented by SetupActivity, or by a fragment found through getParentFragment().
 */
public interface SetupCallbacks
{
	/**
	 * Called to continue the account setup, either with a discovered URI or without one.
	 * 
	 * @param discovery
	 *            The {@link Discovery} that holds the user input, may be <code>null</code>.
	 * @param resultUri
	 *            The discovered {@link Uri} or <code>null</code>.
	 */
	public void onSetupResult(Discovery discovery, Uri resultUri);


	/**
	 * Shows the password entry for the given user input.
	 */
	public void showPasswordPage(String providerInput);
}
