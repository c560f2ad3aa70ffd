/*
 * Rejection policy for the job executor that neither runs nor throws for a refused job, so addJob
 * returns normally even when execution is rejected.
 */
package org.dmfs.android.contactutils.service;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

final class DiscardingRejectionHandler implements RejectedExecutionHandler
{
	final JobExecutor executor;

	DiscardingRejectionHandler(JobExecutor localExecutor)
	{
		executor = localExecutor;
	}

	@Override
	public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPool)
	{
		/* Rejected jobs are silently dropped. */
	}
}
