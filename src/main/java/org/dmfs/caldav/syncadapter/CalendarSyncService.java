package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service that hands the calendar {@link SyncAdapter} to Android's sync manager (authority <code>com.android.calendar</code>).
 */
public final class CalendarSyncService extends Service
{
	private static final Object LOCK = new Object();

	private static SyncAdapter syncAdapter = null;


	@Override
	public void onCreate()
	{
		synchronized (LOCK)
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
