/*
 * Tracks the fragment's binding to the copy worker. On connect it asks the worker, by a local
 * broadcast, to register this listener, and it sets bound so that the completion broadcast
 * unbinds. On disconnect it only clears bound.
 */
package org.dmfs.android.contactutils.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.dmfs.log.Log2;

final class CopyServiceConnection implements ServiceConnection
{
	final CopyProgressFragment copyProgressFragment;


	CopyServiceConnection(CopyProgressFragment copyProgressFragment)
	{
		this.copyProgressFragment = copyProgressFragment;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log2.debug(CopyProgressFragment.TAG, "onServiceConnected");
		// register with the worker
		Intent intent = new Intent("contact_copy_worker_service_broadcast");
		intent.putExtra("extra_register", true);
		LocalBroadcastManager.getInstance(copyProgressFragment.appContext).sendBroadcast(intent);

		// CopyProgressReceiver reads bound before it unbinds on completion.
		copyProgressFragment.bound = true;
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Log2.debug(CopyProgressFragment.TAG, "onServiceDisconnected");
		copyProgressFragment.bound = false;
	}
}
