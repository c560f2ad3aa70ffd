/*
 * Wraps a ContactCopyExecutor. run calls process before the finished callback, and cancel calls
 * stop before marking the job cancelled; with a null executor both behave like plain Job calls.
 */
package org.dmfs.android.contactutils.task;

import org.dmfs.android.contactutils.service.ContactCopyExecutor;

/**
 * This {@link Job} runs {@link ContactCopyExecutor#process()} when it is run.
 * 
 */
public final class CompletionJob extends Job
{
    private ContactCopyExecutor mCopyExecutor;


    public CompletionJob(ContactCopyExecutor copyExecutor)
    {
        mCopyExecutor = copyExecutor;
    }


    @Override
    public final void cancel()
    {
        if (mCopyExecutor != null)
        {
            mCopyExecutor.stop();
        }
        super.cancel();
    }


    @Override
    public final void run()
    {
        if (mCopyExecutor != null)
        {
            mCopyExecutor.process();
        }

        super.run();
    }
}
