package org.dmfs.android.contactutils.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A BroadcastReceiver that forwards a shutdown as a local "shutdown" broadcast.
 * 
 */
public class ShutdownReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process get "shutdown".
        Intent i = new Intent("shutdown");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

}
