/*
 * A Binder that hands the DiscoveryApi to clients bound to the service.
 */
package org.dmfs.android.autodiscovery;

import android.os.Binder;

public abstract class ApiBinder extends Binder
{
	public abstract DiscoveryApi getApi();
}
