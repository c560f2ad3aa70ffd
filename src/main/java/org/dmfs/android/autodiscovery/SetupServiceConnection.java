package org.dmfs.android.autodiscovery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A {@link ServiceConnection} class for connecting to {@link DiscoveryService}.
 */
final class SetupServiceConnection implements ServiceConnection
{
	/**
	 * Receives the API and bound flag through package-private fields of the activity.
	 */
	final SetupActivity activity;


	/**
	 * Create a new instance.
	 * 
	 * @param setupActivity
	 *            The activity that binds to the service.
	 */
	SetupServiceConnection(SetupActivity setupActivity)
	{
		activity = setupActivity;
	}


	@Override
	public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
	{
		// The cast only holds for the in-process binder returned by DiscoveryService.
		ApiBinder binder = (ApiBinder) serviceBinder;
		activity.discoveryApi = binder.getApi();
		activity.discoveryBound = true;
	}


	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Android calls this only on unexpected loss, so discoveryBound stays true after an
		// explicit unbind.
		activity.discoveryApi = null;
		activity.discoveryBound = false;
	}
}
