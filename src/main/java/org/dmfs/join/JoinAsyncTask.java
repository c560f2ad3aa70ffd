package org.dmfs.join;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

/**
 * An utility class that provides an {@link AsyncTask} to join other tasks.
 *
 */
public final class JoinAsyncTask extends AsyncTask
{

	private final WeakReference<JoinListener> listenerRef;
	private final int flags;


	/**
	 * Creates a new task which calling {@link #join(JoinListener, AsyncTask...)}
	 *
	 * @param listener
	 */
	private JoinAsyncTask(JoinListener listener)
	{
		listenerRef = new WeakReference<JoinListener>(listener);
		this.flags = 0;
	}


	/**
	 * Join the given <code>asyncTasks</code> and notify the <code>listener</code> as soon as these <code>asyncTasks</code> are finished. The caller must
	 * take care that all <code>asyncTasks</code> are executed.
	 * <p>
	 * Please note that the listener is hold by a {@link WeakReference}, thus the listener might be garbage collected while waiting for the tasks to finish.
	 *
	 * @param listener
	 *            A {@link JoinListener} to notify when <code>asyncTasks</code> are joined.
	 * @param asyncTasks
	 *            The tasks to join.
	 */
	public static void join(JoinListener listener, AsyncTask... asyncTasks)
	{
		// From API 11, plain execute() runs tasks one after another. A join queued there could
		// block behind the very tasks it waits for, so it goes to the thread pool.
		if (Build.VERSION.SDK_INT >= 11)
		{
			new JoinAsyncTask(listener).executeOnExecutor(THREAD_POOL_EXECUTOR, asyncTasks);
		}
		else
		{
			new JoinAsyncTask(listener).execute(asyncTasks);
		}
	}


	@Override
	protected Object doInBackground(Object... params)
	{
		// join passes an AsyncTask[], so the varargs array has that runtime type and this cast
		// holds.
		return awaitAll((AsyncTask[]) params);
	}


	@Override
	protected void onPostExecute(Object result)
	{
		// The listener may have been collected by now. In that case nobody is notified.
		JoinListener listener = listenerRef.get();
		if (listener != null)
		{
			listener.onJoined();
		}
	}


	/**
	 * Use get() to wait for pending (A)syncTasks.
	 *
	 * @param asyncTasks
	 */
	private static Boolean awaitAll(AsyncTask... asyncTasks)
	{
		// Null entries are skipped. A failed or interrupted task is only logged, so the join still
		// finishes and onJoined still fires.
		for (AsyncTask asyncTask : asyncTasks)
		{
			if (asyncTask != null)
			{
				try
				{
					asyncTask.get();
				}
				catch (InterruptedException e)
				{
					// ignore
					Log.e("JoinAsyncTask", "interrupted", e);
				}
				catch (ExecutionException e)
				{
					// ignore
					Log.e("JoinAsyncTask", "can't get result", e);
				}
			}
		}
		return true;
	}

}
