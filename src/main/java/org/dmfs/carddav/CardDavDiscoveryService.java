/*
 * Bound service that hands every client the same discovery binder, which is built once with this
 * service as its DiscoverableService.
 */
package org.dmfs.carddav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CardDavDiscoveryService extends Service implements org.dmfs.android.servicediscovery.DiscoverableService
{

	org.dmfs.android.servicediscovery.ServiceDiscoveryBinder binder = new org.dmfs.android.servicediscovery.ServiceDiscoveryBinder(this);


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

}
