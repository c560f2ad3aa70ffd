package org.dmfs.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service that hands the contacts {@link SyncAdapter} to Android's sync manager.
 */
public final class SyncService extends Service
{
	private static SyncAdapter syncAdapter;


	@Override
	public void onCreate()
	{
		super.onCreate();
		synchronized (SyncService.class)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new SyncAdapter(getApplicationContext());
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}
}
