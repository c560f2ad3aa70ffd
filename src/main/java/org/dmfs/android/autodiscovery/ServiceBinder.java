package org.dmfs.android.autodiscovery;

/**
 * The default {@link ApiBinder}.
 */
final class ServiceBinder extends ApiBinder
{
	/**
	 * Returns the service itself as the API, so calls run in-process on the caller's thread.
	 */
	final DiscoveryService service;


	/**
	 * Create a {@link ServiceBinder} for the given service.
	 * 
	 * @param service
	 *            The service that provides the {@link DiscoveryApi}.
	 */
	ServiceBinder(DiscoveryService service)
	{
		this.service = service;
	}


	@Override
	public final DiscoveryApi getApi()
	{
		return service;
	}
}
