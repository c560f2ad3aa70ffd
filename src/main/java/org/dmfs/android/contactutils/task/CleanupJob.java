package org.dmfs.android.contactutils.task;

import android.content.Context;

import org.dmfs.android.contactutils.copied.CopiedContactsStore;

/**
 * Job that cleans up the database after some accounts have been removed.
 * 
 */
public final class CleanupJob extends Job
{
    Context context;


    /**
     * @param context
     */
    public CleanupJob(Context context)
    {
        super();
        this.context = context;
    }


    /**
     * The store is closed before super.run(), so the listener only fires after the work is done.
     */
    @Override
    public final void run()
    {
        CopiedContactsStore copiedContactsStore = new CopiedContactsStore(context);
        copiedContactsStore.open();
        copiedContactsStore.deleteMissingAccounts();
        copiedContactsStore.close();

        super.run();
    }
}
