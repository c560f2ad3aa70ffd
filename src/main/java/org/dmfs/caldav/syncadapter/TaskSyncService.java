package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service that hands the {@link TaskSyncAdapter} to Android's sync manager (authority <code>org.dmfs.tasks</code>).
 */
public final class TaskSyncService extends Service
{
	private static final Object LOCK = new Object();

	private static TaskSyncAdapter syncAdapter = null;


	@Override
	public void onCreate()
	{
		synchronized (LOCK)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new TaskSyncAdapter(getApplicationContext());
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}
}
