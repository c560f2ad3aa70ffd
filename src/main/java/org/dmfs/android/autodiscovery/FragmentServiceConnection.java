package org.dmfs.android.autodiscovery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A {@link ServiceConnection} for our discovery service.
 */
final class FragmentServiceConnection implements ServiceConnection
{
	/**
	 * Receives the API and bound flag directly through package-private fields.
	 */
	final DiscoveryFragment fragment;


	/**
	 * Create a new instance.
	 * 
	 * @param fragment
	 *            The fragment that binds to the service.
	 */
	FragmentServiceConnection(DiscoveryFragment fragment)
	{
		this.fragment = fragment;
	}


	@Override
	public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
	{
		// The cast only holds for the in-process binder returned by DiscoveryService.
		ApiBinder binder = (ApiBinder) serviceBinder;
		fragment.discoveryApi = binder.getApi();
		// Set together with the API so that a true flag implies a usable API.
		fragment.bound = true;
	}


	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Android calls this only on unexpected loss, not on unbind.
		fragment.discoveryApi = null;
		fragment.bound = false;
	}
}
