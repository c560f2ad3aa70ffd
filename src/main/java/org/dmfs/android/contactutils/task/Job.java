package org.dmfs.android.contactutils.task;

/**
 * A {@link Runnable} that can be cancelled. Optionally it has a {@link JobListener} which is called when the job is finished.
 * 
 */
public class Job implements Runnable
{
    /**
     * Set by cancel(). Job.run() never reads it, so each subclass decides whether to honour it.
     */
    protected boolean cancelled;
    protected JobListener listener;


    public void cancel()
    {
        cancelled = true;
    }


    public final void setListener(JobListener listener)
    {
        this.listener = listener;
    }


    @Override
    public void run()
    {
        // The listener is optional. With none set, run() does nothing.
        if (listener != null)
        {
            listener.onJobFinished(this);
        }
    }

}
