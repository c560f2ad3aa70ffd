package org.dmfs.android.contactutils.broadcast;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.dmfs.android.contactutils.copied.CopiedContactsStore;
import org.dmfs.android.contactutils.service.CopyWorkerService;

/**
 * A BroadcastReceiver for account changes.
 * <p>
 * If contacts are pending and accounts are missing, it starts a cleanup in the {@link CopyWorkerService}. If no contacts are pending, it deletes the missing
 * accounts from the store.
 * </p>
 * 
 */
public class AccountsChangeBroadcastReceiver extends BroadcastReceiver
{

    /**
     * The flag is sent as the "critical_account" extra so the service knows which kind of missing
     * account to clean up.
     */
    private static void startCleanup(Context context, boolean type)
    {
        Intent cleanup = new Intent(context, CopyWorkerService.class);
        cleanup.setAction("cleanup");
        cleanup.putExtra("critical_account", type);

        context.startService(cleanup);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        CopiedContactsStore store = new CopiedContactsStore(context);
        try
        {
            store.open();
            ArrayList<Account> criticalRemoved = store.getMissingAccounts(true);
            ArrayList<Account> nonCriticalRemoved = store.getMissingAccounts(false);
            // Missing accounts go through the service only while contacts are still pending;
            // otherwise they are deleted from the store directly.
            if (store.countPending(true, false) > 0)
            {
                // Critical accounts come first, and at most one cleanup is started per broadcast.
                if (criticalRemoved.size() > 0)
                {
                    criticalRemoved.get(0);
                    startCleanup(context, true);
                }
                else if (nonCriticalRemoved.size() > 0)
                {
                    nonCriticalRemoved.get(0);
                    startCleanup(context, false);
                }
            }
            else
            {
                store.deleteMissingAccounts();
            }
        }
        finally
        {
            // The store is closed even if one of the queries throws.
            store.close();
        }
    }
}
