package org.dmfs.android.autodiscovery;

import java.util.concurrent.TimeoutException;

import org.dmfs.android.asd.discovery.DiscoveryListener;

/**
 * The API of the discovery process that allows to scan for available providers and to execute the discovery.
 */
public interface DiscoveryApi
{
	/**
	 * Look for a discovery provider name.
	 * 
	 * @param providerInput
	 *            The provider user input.
	 * @return The provider name or <code>null</code> if no provider could be found
	 */
	public String discover(String providerInput);


	/**
	 * Execute the discovery for this input.
	 * 
	 * @param discovery
	 *            The {@link Discovery} that holds the user input and the credentials.
	 * @param listener
	 *            A listener implementing the callbacks
	 * @throws InterruptedException
	 * @throws TimeoutException
	 *             If waiting for the result of the {@link Discovery} timed out
	 */
	public void discover(Discovery discovery, DiscoveryListener listener) throws InterruptedException, TimeoutException;


	/**
	 * Extract the domain name from an email address.
	 * 
	 * @param providerInput
	 *            The user input.
	 * @return The domain part of the input or <code>null</code> if <var>providerInput</var> contains no email address.
	 */
	public String extractDomain(String providerInput);
}
