package org.dmfs.android.contactutils.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.contactutils.copied.CopiedContactsStore;
import org.dmfs.android.contactutils.gui.DisplayProgressActivity;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.log.Log2;

/**
 * Receiver for the boot completed broadcast.
 * <p>
 * If contacts are still pending, it shows the progress activity and passes it the intent that starts the copy worker service.
 * </p>
 * 
 */
public class BootCompleteReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        CopiedContactsStore contactsStore = new CopiedContactsStore(context);
        contactsStore.open();
        int pendingCount = contactsStore.countPending(true, false);
        Log2.debug("BootCompleteReceiver", pendingCount + " pending contacts");
        // Only the count is needed, so the store is closed before any activity is started.
        contactsStore.close();
        if (pendingCount > 0)
        {
            // start the worker service
            Intent serviceIntent = new Intent(context, CopyWorkerService.class);
            serviceIntent.setAction("boot");
            // The service is started with its notification turned off; the progress activity is
            // shown instead.
            serviceIntent.putExtra("extra_show_notification", false);

            Intent displayIntent = new Intent(context, DisplayProgressActivity.class);
            // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
            displayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The service is not started here; the activity gets the intent it should use to start
            // it.
            displayIntent.putExtra("extra_service_start_intent", serviceIntent);
            context.startActivity(displayIntent);
        }
    }
}
