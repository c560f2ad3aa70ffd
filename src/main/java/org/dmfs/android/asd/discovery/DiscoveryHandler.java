package org.dmfs.android.asd.discovery;

import android.content.res.Resources;

import java.net.URI;

import org.dmfs.http.HttpExecutor;

/**
 * Implemented by the classes named in handler elements and created through
 * HandlerHolder.loadHandler().
 */
public interface DiscoveryHandler
{

	/**
	 * Check if this handler is available.
	 * 
	 * @return <code>true</code> if this handler is available on the device, <code>false</code> otherwise.
	 */
	public boolean isAvailable();


	/**
	 * The name of the provider that this {@link DiscoveryHandler} knows for a domain.
	 * 
	 * @param domain
	 *            The domain of the user's e-mail address, may be <code>null</code>.
	 * @return The name of the provider or <code>null</code> if this handler knows no provider for the domain.
	 */
	public String getName(String domain);


	/**
	 * Load the configuration of this handler.
	 * 
	 * @param resources
	 *            The {@link Resources} that hold the configuration.
	 * @param config
	 *            The id of the XML resource named in the handler's <code>config</code> attribute.
	 */
	public void configure(Resources resources, int config) throws Exception;


	/**
	 * Find the service of the provider for a domain.
	 * 
	 * @param domain
	 *            The domain of the user's e-mail address.
	 * @param executor
	 *            An {@link HttpExecutor} that holds the user's credentials.
	 * @return The URL of the service if it accepts the user, <code>null</code> otherwise.
	 */
	public URI discover(String domain, HttpExecutor executor);
}
