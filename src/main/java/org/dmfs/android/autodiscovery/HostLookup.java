package org.dmfs.android.autodiscovery;

import java.net.InetAddress;

/**
 * Simple POJO that holds the result of a DNS lookup.
 */
final class HostLookup
{
	/**
	 * The task this lookup belongs to
	 */
	final LookupTask task;

	/**
	 * The host that was resolved.
	 */
	public final String host;

	/**
	 * The resolved Address or <code>null</code> if there is no address for the given host.
	 */
	public final InetAddress address;


	/**
	 * Creates a new {@link HostLookup}.
	 * 
	 * @param task
	 *            The task this lookup belongs to.
	 * @param host
	 *            The Host that was resolved.
	 * @param address
	 *            The resolved address.
	 */
	public HostLookup(LookupTask task, String host, InetAddress address)
	{
		// The task reference lets a result be traced to the task that produced it.
		this.task = task;
		this.host = host;
		// Null when the host could not be resolved.
		this.address = address;
	}
}
