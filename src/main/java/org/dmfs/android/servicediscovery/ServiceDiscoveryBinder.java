package org.dmfs.android.servicediscovery;

import android.os.Binder;


/**
 * The binder of a {@link DiscoverableService}: a client in the same process gets the service from it.
 */
public class ServiceDiscoveryBinder extends Binder
{
	private final DiscoverableService service;


	public ServiceDiscoveryBinder(DiscoverableService service)
	{
		this.service = service;
	}


	public DiscoverableService getService()
	{
		return service;
	}
}
