/*
 * Notified by Job.run with the finished job, after any subclass work.
 */
package org.dmfs.android.contactutils.task;

public interface JobListener
{
    public void onJobFinished(Job job);
}
