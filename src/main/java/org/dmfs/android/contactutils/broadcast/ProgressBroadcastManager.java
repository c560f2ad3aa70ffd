package org.dmfs.android.contactutils.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.dmfs.log.Log2;

/**
 * This class is used to send progress updates as local broadcasts.
 * 
 */
public final class ProgressBroadcastManager
{

    /**
     * LocalBroadcastManager delivers only inside this process, so progress updates never leave the
     * app.
     */
    private LocalBroadcastManager broadcastManager;


    public ProgressBroadcastManager(Context context)
    {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }


    /**
     * Notify that the copy process is waiting to continue after a contacts sync of one of the accounts.
     */
    public final void notifyWaitingForSync()
    {
        Log2.debug("CopyProgressBroadcastManager", "waiting for sync");
        Intent intent = new Intent("contact_copy_waiting_broadcast");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Notify the current progress.
     * 
     * @param total
     *            The total number of contacts waiting for the copy process.
     * @param copiedContacts
     *            The number of contacts that were copied so far, including already finished ones.
     */
    public final void notifyProgress(int total, int copiedContacts)
    {
        Log2.debug("CopyProgressBroadcastManager", copiedContacts + " of " + total + " contacts copied");
        // If total is zero or negative, only the log line is written and no progress broadcast is
        // sent, so receivers never get a "0 of 0" update.
        if (total > 0)
        {
            Intent intent = new Intent("contact_copy_progress_broadcast");
            intent.putExtra("pending_contacts", total);
            // Both counts are sent as int extras. For example, 20 copied of 50 goes out as
            // pending_contacts=50 and copied_contacts=20.
            intent.putExtra("copied_contacts", copiedContacts);

            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Notify that the copy is complete.
     */
    public final void notifyComplete()
    {
        Log2.debug("CopyProgressBroadcastManager", "Complete. All contacts copied.");

        Intent intent = new Intent("contact_copy_complete");
        broadcastManager.sendBroadcast(intent);
    }
}
