/*
 * Callback interface through which a finished Discovery result is delivered.
 */
package org.dmfs.android.asd.discovery;

import org.dmfs.android.autodiscovery.Discovery;

public interface DiscoveryListener
{
	public void onDiscovered(Discovery discovery);
}
