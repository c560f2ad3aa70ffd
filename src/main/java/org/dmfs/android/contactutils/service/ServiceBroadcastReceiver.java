/*
 * Handles the local broadcasts the worker service registers for, changing the service's
 * package-private fields directly. Dialog register and unregister messages keep a count of open
 * progress dialogs, which hides or restores the notification. Sync-finished messages release
 * accounts the service was waiting on and queue their copy, while shutdown, cleanup and cancel
 * messages stop the copy and queue follow-up jobs on the same single-thread executor.
 */
package org.dmfs.android.contactutils.service;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

import org.dmfs.android.contactutils.task.AccountCopyJob;
import org.dmfs.android.contactutils.task.CancelJob;
import org.dmfs.log.Log2;

final class ServiceBroadcastReceiver extends BroadcastReceiver
{
	final CopyWorkerService service;

	ServiceBroadcastReceiver(CopyWorkerService localService)
	{
		service = localService;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			if ("contact_copy_worker_service_broadcast".equals(intent.getAction()))
			{
				/*
				 * Broadcasts indicating that a progress dialog has opened or
				 * closed are handled here.
				 */
				if (service.state == JobState.STOPPING || service.state == JobState.STOPPED)
				{
					/*
					 * Ignored while the copy is stopping or stopped.
					 */
				}
				else if (intent.hasExtra("extra_unregister") && intent.getBooleanExtra("extra_unregister", false))
				{
					Log2.debug("ContactCopyWorkerService", "Broadcast received: Unregister progress dialog");
					// Once the last dialog is gone (count at or below zero), the notification
					// takes over showing progress.
					--service.dialogCount;
					if (service.dialogCount <= 0)
					{
						service.showNotification = true;
					}
					service.updateNotification();
				}
				else if (intent.hasExtra("extra_register") && intent.getBooleanExtra("extra_register", false))
				{
					Log2.debug("ContactCopyWorkerService", "Broadcast received: Register progress dialog");
					++service.dialogCount;
					// While any dialog is registered, the notification is hidden and kept from
					// reappearing.
					service.showNotification = false;
					if (service.dialogCount > 0)
					{
						service.progressNotifier.cancelNotification();
					}
					/*
					 * Report the current state to the newly registered dialog.
					 */
					if (service.state == JobState.WAITING)
					{
						service.broadcastHelper.notifyWaitingForSync();
					}
					else if (service.state == JobState.COPYING)
					{
						service.broadcastHelper.notifyProgress(service.totalCount, service.copiedCount);
					}
					else
					{
						// Only COMPLETE reaches this branch, since STOPPING and STOPPED are
						// filtered out above.
						service.broadcastHelper.notifyComplete();
					}
				}
				else if (intent.hasExtra("extra_boot") && intent.getBooleanExtra("extra_boot", false))
				{
					Log2.debug("ContactCopyWorkerService", "Broadcast received: Booted");
					// Do nothing...
				}
				else if (intent.hasExtra("extra_shutdown") && intent.getBooleanExtra("extra_shutdown", false))
				{
					Log2.debug("ContactCopyWorkerService", "Broadcast received: Shutdown");
					// This only sets the state; unlike the shutdown action it cancels no jobs, but
					// later dialog broadcasts are then ignored.
					service.state = JobState.STOPPING;
				}
			}
			else if ("account_synced".equals(intent.getAction()))
			{
				Log2.debug("ContactCopyWorkerService", "Broadcast received: Sync finished");
				Account account = (Account) intent.getParcelableExtra("account");

				/*
				 * When the waiting account has been synced, queue its copy job
				 * and start the copy.
				 */
				Iterator iter = service.pendingAccounts.iterator();
				while (iter.hasNext())
				{
					Account curAccount = (Account) iter.next();
					// Account.equals is false for a null extra, so a missing account releases
					// nothing. The loop continues after a match, so each duplicate pending entry
					// queues another job and copy pass.
					if (curAccount.equals(account))
					{
						iter.remove();

						AccountCopyJob job = new AccountCopyJob(service, account);
						job.setListener(service);
						service.jobExecutor.addJob(job);
						// The executor runs one job at a time in order, so this copy pass starts
						// only after the account's copy job ends.
						service.startCopy();
						Log2.debug("ContactCopyWorkerService", "Adding copy job for account: " + account.name.hashCode());
					}
				}
			}
			else if ("shutdown".equals(intent.getAction()))
			{
				service.stopCopy();
			}
			else if ("cleanup".equals(intent.getAction()))
			{
				service.handleCleanup(intent);
			}
			else if ("cancel_pending_records".equals(intent.getAction()))
			{
				/*
				 * Stop the whole copy if a critical account is affected, then
				 * queue a job that cancels the pending records.
				 */
				service.state = JobState.STOPPING;
				if (intent.getBooleanExtra("critical_account", false))
				{
					// stopCopy cancels only jobs already in the executor's list, so the CancelJob
					// queued below is not cancelled.
					service.stopCopy();
				}

				CancelJob cleanup = new CancelJob(service);
				cleanup.setListener(service);
				service.jobExecutor.addJob(cleanup);
			}
		}
	}
}
