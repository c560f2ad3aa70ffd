package org.dmfs.android.contactutils.broadcast;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.dmfs.log.Log2;

/**
 * A BroadcastReceiver that passes the account of a completed sync on as a local broadcast.
 * 
 */
public class SyncCompleteBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log2.debug("SyncCompleteBroadcastReceiver", "Sync complete received inform the service");

        // pass the account to the CopyWorkerService
        Account account = intent.getExtras().getParcelable("account");
        // The incoming intent must carry extras. The "account" value is passed on as is, even when
        // it is null, in a local "account_synced" broadcast.
        Intent onAccountSyncIntent = new Intent("account_synced");
        onAccountSyncIntent.putExtra("account", account);
        LocalBroadcastManager.getInstance(context).sendBroadcast(onAccountSyncIntent);
    }

}
