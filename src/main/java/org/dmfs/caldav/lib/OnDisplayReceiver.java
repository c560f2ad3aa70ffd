package org.dmfs.caldav.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.log.Log2;

/**
 * Starts at most one NetworkSyncThread at a time, and no more than once every 5 minutes (300000
 * ms).
 */
public class OnDisplayReceiver extends BroadcastReceiver {
	long lastStartTime;

	Thread thread;


	/**
	 * Initialize an OnDisplayReceiver and make sure the thread field is null.
	 */
	public OnDisplayReceiver() {
		super();
		// Zero lets the first screen-on always pass the time check.
		lastStartTime = 0;
		thread = null;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			// only synchronize thread field modifications
			synchronized (this) {
				if (this.thread != null) {
					// the thread is still running, return
					Log2.info("org.dmfs.caldav.lib.OnDisplayReceiver", "OnDisplayReceiver thread already running");
					return;
				}
				if (System.currentTimeMillis() - lastStartTime < 5 * 60 * 1000) {
					// the thread ran in the last 5 minutes, don't start a new
					// one
					return;
				}
				this.thread = new NetworkSyncThread(this, context);
			}
			thread.start();
		}
	}

	/**
	 * Called by the {@link NetworkSyncThread} when it is done, so the next screen-on can start a new one.
	 */
	void clearSyncThread() {
		thread = null;
	}
}
