/*
 * Single-thread executor that runs jobs one at a time in queue order. It also keeps its own list
 * of added jobs so that all of them can be cancelled; the service removes each job from that list
 * when the job finishes.
 */
package org.dmfs.android.contactutils.service;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.contactutils.task.Job;

public final class JobExecutor extends ThreadPoolExecutor
{
	ArrayList<Job> jobs = new ArrayList<Job>(5);

	public JobExecutor(TimeUnit timeUnit, BlockingQueue runnableQueue)
	{
		// One core and one maximum thread, with a keep-alive of one unit of the given time unit.
		super(1, 1, 1, timeUnit, runnableQueue);
		setRejectedExecutionHandler(new DiscardingRejectionHandler(this));
	}

	public final void cancelJobs()
	{
		for (Job j : jobs)
		{
			if (j != null)
			{
				j.cancel();
			}
		}
	}

	public final void addJob(Job job)
	{
		jobs.add(job);
		super.execute(job);
	}

	public final void removeJob(Job job)
	{
		if (job != null && jobs.contains(job))
		{
			jobs.remove(job);
		}
	}
}
