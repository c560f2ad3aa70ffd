package org.dmfs.android.autodiscovery;

import java.net.InetAddress;

/**
 * A callback that is used with {@link LookupTask}.
 */
public interface LookupCallback
{
	/**
	 * Callback method which is called when the DNS lookup finished.
	 * 
	 * @param host
	 *            The host that was resolved
	 * @param address
	 *            The address, or <code>null</code> if no address was found
	 */
	void onHostResolved(String host, InetAddress address);
}
