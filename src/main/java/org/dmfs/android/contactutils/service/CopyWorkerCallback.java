/*
 * Turns copy-executor events into updates of the worker service's shared fields. It sets the
 * service state and progress counters directly, then broadcasts progress or completion and
 * refreshes the notification.
 */
package org.dmfs.android.contactutils.service;

import org.dmfs.log.Log2;

final class CopyWorkerCallback implements CopyListener
{
	final CopyWorkerService service;

	CopyWorkerCallback(CopyWorkerService localService)
	{
		service = localService;
	}

	@Override
	public final void onCopyStart()
	{
		Log2.debug("ContactCopyWorkerService", "onCopyStart");
		service.state = JobState.COPYING;
		// The counter restarts at each copy pass, while totalCount keeps the value last loaded by
		// the service.
		service.copiedCount = 0;
		service.broadcastHelper.notifyProgress(service.totalCount, service.copiedCount);
		service.updateNotification();
	}

	@Override
	public final void onCopyComplete()
	{
		Log2.debug("ContactCopyWorkerService", "onCopyComplete");
		service.state = JobState.COMPLETE;
		service.broadcastHelper.notifyComplete();
		service.updateNotification();
	}

	@Override
	public final void onContactsCopied()
	{
		++service.copiedCount;
		Log2.debug("ContactCopyWorkerService", "onCopiedContacts " + service.copiedCount + "/" + service.totalCount);
		// copiedCount rises once per call, and the copy executor makes one call per batch it marks
		// copied. For example, with totalCount 3 the first two calls report 1/3 and 2/3 as
		// progress, and the third switches to COMPLETE.
		if (service.copiedCount < service.totalCount)
		{
			service.state = JobState.COPYING;
			service.broadcastHelper.notifyProgress(service.totalCount, service.copiedCount);
			service.updateNotification();
		}
		else
		{
			service.state = JobState.COMPLETE;
			service.broadcastHelper.notifyComplete();
			service.updateNotification();
		}
	}
}
