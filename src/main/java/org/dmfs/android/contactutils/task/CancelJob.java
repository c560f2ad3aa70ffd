package org.dmfs.android.contactutils.task;

import android.content.Context;

import org.dmfs.android.contactutils.copied.CopiedContactsStore;

public final class CancelJob extends Job
{
    Context context;


    /**
     * Creates a job that runs the cleanup of the copied contacts store.
     * 
     * @param context
     */
    public CancelJob(Context context)
    {
        super();
        this.context = context;
    }


    /**
     * Opens the store, cleans it up and closes it. Then it notifies the listener, which is reached
     * only if cleanup returns normally.
     */
    @Override
    public final void run()
    {
        CopiedContactsStore copiedContactsStore = new CopiedContactsStore(context);
        copiedContactsStore.open();
        copiedContactsStore.cleanup();
        copiedContactsStore.close();

        super.run();
    }
}
