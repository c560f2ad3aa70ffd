package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.dmfs.caldav.lib.OnDisplayReceiver;


/**
 * A long running service, started at boot, that registers the {@link OnDisplayReceiver}. Android delivers {@link Intent#ACTION_SCREEN_ON} only to
 * receivers registered at run time.
 */
public final class SyncTriggerHelperService extends Service
{
	private final OnDisplayReceiver onDisplayReceiver = new OnDisplayReceiver();


	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(onDisplayReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}


	@Override
	public void onDestroy()
	{
		unregisterReceiver(onDisplayReceiver);
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
