/*
 * Runs contact-copy work as jobs on one background thread and reports progress through local
 * broadcasts and a notification. An insert intent, whether started or bound, queues an insert job.
 * It then either queues a copy pass right away or, when an initial sync is requested, waits until
 * the receiver reports that the destination account has synced. Finished jobs come back through
 * onJobFinished, which refreshes the counters and state. The service stops itself once the state
 * is final, the queue is empty and no account still awaits a sync. The callback and receiver
 * helpers change the package-private fields directly.
 */
package org.dmfs.android.contactutils.service;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.contactutils.broadcast.ProgressBroadcastManager;
import org.dmfs.android.contactutils.copied.CopiedContactsStore;
import org.dmfs.android.contactutils.gui.CopyNotifier;
import org.dmfs.android.contactutils.task.AccountCopyJob;
import org.dmfs.android.contactutils.task.CleanupJob;
import org.dmfs.android.contactutils.task.CompletionJob;
import org.dmfs.android.contactutils.task.InsertJob;
import org.dmfs.android.contactutils.task.Job;
import org.dmfs.android.contactutils.task.JobListener;
import org.dmfs.log.Log2;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CopyWorkerService extends Service implements JobListener
{
	/**
	 * Pending record count read from the store after insert and account-copy jobs; copiedCount is
	 * reset alongside it and again when a copy pass starts.
	 */
	int totalCount = 0;

	int copiedCount = 0;

	/**
	 * One-thread executor, so queued jobs run one at a time in the order they were added; for
	 * example, an InsertJob queued before the copy pass runs before it.
	 */
	final JobExecutor jobExecutor = new JobExecutor(TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

	JobState state = JobState.WAITING;

	boolean showNotification = false;

	/**
	 * Number of open progress dialogs; updateNotification shows nothing while this is above zero.
	 */
	int dialogCount;

	/**
	 * Destination accounts whose sync is awaited; onJobFinished will not stop the service while
	 * any remain.
	 */
	ArrayList pendingAccounts = new ArrayList();

	ProgressBroadcastManager broadcastHelper;

	private CopiedContactsStore database;

	CopyNotifier progressNotifier;

	private final IBinder binder = new ServiceBinder(this);

	private ContactCopyExecutor copyExecutor;

	private CopyListener copyCallback = new CopyWorkerCallback(this);

	private BroadcastReceiver receiver = new ServiceBroadcastReceiver(this);

	final void startCopy()
	{
		// Each call wraps the same executor instance, built once in onCreate, in a new completion
		// job.
		CompletionJob job = new CompletionJob(copyExecutor);
		job.setListener(this);
		jobExecutor.addJob(job);
	}

	private void handleIntent(Intent intent)
	{
		Log2.debug("ContactCopyWorkerService", "WorkerService onStart");
		String action = intent.getAction();
		if ("insert_records".equals(action))
		{
			state = JobState.WAITING;
			if (intent.hasExtra("extra_show_notification"))
			{
				showNotification = intent.getBooleanExtra("extra_show_notification", false);
				updateNotification();
			}

			Log2.debug("ContactCopyWorkerService", "starting insert job");
			Parcelable[] parcelables = intent.getParcelableArrayExtra("source_accounts");
			Account[] srcAccounts = new Account[parcelables.length];
			for (int i = 0; i < parcelables.length; ++i)
			{
				srcAccounts[i] = (Account) parcelables[i];
			}
			Account destAccount = (Account) intent.getParcelableExtra("destination_account");

			boolean requestSync = false;
			// A sync is awaited only when initial_sync is set and a destination account is given.
			if (intent.getBooleanExtra("initial_sync", false) && destAccount != null)
			{
				requestSync = true;
			}
			boolean mergeSourceRawContacts = intent.getBooleanExtra("merge_source_raw_contacts", true);
			boolean shouldMergeDestRawContacts = intent.getBooleanExtra("should_merge_destination", true);
			boolean overridePhotos = intent.getBooleanExtra("shoul_override_photos", true);

			if (requestSync)
			{
				pendingAccounts.add(destAccount);
				Log2.debug("ContactCopyWorkerService", destAccount.name.hashCode() + " is waiting for sync");
			}

			Log2.debug("ContactCopyWorkerService", "Start Insert job for " + (destAccount != null ? destAccount.name.hashCode() : "null"));

			InsertJob job = new InsertJob(this, srcAccounts, destAccount, mergeSourceRawContacts, requestSync, shouldMergeDestRawContacts, overridePhotos);
			job.setListener(this);
			jobExecutor.addJob(job);

			// Without a sync, the copy pass is queued behind the insert job. With one, the
			// receiver queues it later, when account_synced arrives for this account.
			if (!requestSync)
			{
				Log2.debug("ContactCopyWorkerService", "not waiting for sync, will start directly");
				startCopy();
			}
			else
			{
				Log2.debug("ContactCopyWorkerService", "Sync started");
				ContentResolver.requestSync(destAccount, ContactsContract.AUTHORITY, new Bundle());
			}
		}
		else if ("cleanup".equals(action))
		{
			handleCleanup(intent);

		}
		else if ("boot".equals(action))
		{
			state = JobState.WAITING;
			handleBoot(intent);
		}
	}

	private void refreshCounts()
	{
		/* Reload the number of pending records and reset the progress. */
		database.open();
		totalCount = database.countPending(false, true);
		copiedCount = 0;
		database.close();
	}

	private void handleBoot(Intent intent)
	{
		Log2.debug("ContactCopyWorkerService", "onBoot");
		if (intent.hasExtra("extra_show_notification"))
		{
			showNotification = intent.getBooleanExtra("extra_show_notification", false);
			updateNotification();
		}

		database.open();
		Account[] destAccounts = database.getDestAccounts(true);
		database.close();

		/*
		 * If there are destination accounts, request their syncs and wait.
		 * Otherwise start processing jobs directly.
		 */
		if (destAccounts == null || destAccounts.length <= 0)
		{
			startCopy();
		}
		else
		{
			// Each destination account is asked to sync, added to pendingAccounts, and the waiting
			// state is broadcast again. Copying then starts account by account from the receiver
			// as each sync is reported.
			for (Account account : destAccounts)
			{
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
				pendingAccounts.add(account);

				state = JobState.WAITING;
				broadcastHelper.notifyWaitingForSync();
				updateNotification();
			}
		}
	}

	final void stopCopy()
	{
		state = JobState.STOPPING;
		updateNotification();

		broadcastHelper.notifyComplete();
		// cancel is called on every job still in the executor's list, including queued jobs that
		// have not started.
		jobExecutor.cancelJobs();
	}

	final void handleCleanup(Intent intent)
	{
		state = JobState.STOPPING;

		// For a critical account, running work is cancelled before the cleanup job is queued, so
		// the cleanup job is not among the cancelled ones.
		if (intent.getBooleanExtra("critical_account", false))
		{
			stopCopy();
		}

		CleanupJob job = new CleanupJob(this);
		job.setListener(this);
		jobExecutor.addJob(job);
	}

	final void updateNotification()
	{
		if (!showNotification || dialogCount > 0)
		{
			return;
		}
		switch (state)
		{
			case WAITING:
				progressNotifier.showIndeterminateProgress();
				break;
			case COPYING:
				progressNotifier.showProgress(totalCount, copiedCount);
				break;
			case COMPLETE:
				progressNotifier.showComplete();
				break;
			// Stopping and stopped are shown the same way as completion.
			case STOPPING:
				progressNotifier.showComplete();
				break;
			case STOPPED:
				progressNotifier.showComplete();
				break;
		}
	}

	@Override
	public final void onJobFinished(Job job)
	{
		if (job != null)
		{
			// Dropping the finished job keeps a later cancelJobs from reaching it.
			jobExecutor.removeJob(job);

			if (job instanceof InsertJob)
			{
				// After an insert job, the pending total is reloaded from the store and progress
				// is reset to zero.
				refreshCounts();
				state = JobState.WAITING;
			}
			else if (job instanceof AccountCopyJob)
			{
				refreshCounts();
			}
			else if (job instanceof CompletionJob)
			{
				// A finished copy pass moves to COMPLETE only from COPYING, so a stop already
				// under way keeps STOPPING.
				if (state == JobState.COPYING)
					state = JobState.COMPLETE;
			}
			else if (job instanceof CleanupJob)
			{
				state = JobState.STOPPED;
				broadcastHelper.notifyComplete();
				updateNotification();
			}
		}

		// getQueue holds only jobs that have not started, so the job that just ended is not
		// counted. For example, a completion job that finishes while an account copy job is still
		// queued leaves the size at 1, and the service keeps running.
		if ((state == JobState.COMPLETE || state == JobState.STOPPED) && jobExecutor != null && jobExecutor.getQueue().size() == 0
			&& pendingAccounts.size() == 0)
		{
			Log2.debug("ContactCopyWorkerService", "Completed all jobs. Stop service.");
			stopSelf();
		}
	}

	// Lifecycle for BoundServices
	@Override
	public IBinder onBind(Intent intent)
	{
		if (intent != null && "insert_records".equals(intent.getAction()))
		{
			// Only insert-records actions are handled when bound
			handleIntent(intent);
		}
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The copy executor and its record iterator are created once and reused by every
		// startCopy.
		database = new CopiedContactsStore(this);
		copyExecutor = new ContactCopyExecutor(this, new CopyRecordIterator(this), copyCallback);
		progressNotifier = new CopyNotifier(getApplicationContext());
		broadcastHelper = new ProgressBroadcastManager(this);

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The one receiver is registered under five actions and branches on the action itself.
		localBroadcastManager.registerReceiver(receiver,
			new IntentFilter("contact_copy_worker_service_broadcast"));
		localBroadcastManager.registerReceiver(receiver,
			new IntentFilter("account_synced"));
		localBroadcastManager.registerReceiver(receiver,
			new IntentFilter("shutdown"));
		localBroadcastManager.registerReceiver(receiver,
			new IntentFilter("cleanup"));
		localBroadcastManager.registerReceiver(receiver,
			new IntentFilter("cancel_pending_records"));
		Log2.debug("ContactCopyWorkerService", "WorkerService onCreate");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A single unregister call removes the receiver from all five filters.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, as on a restart by the system, is skipped.
		if (intent != null)
		{
			handleIntent(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
