package org.dmfs.async.group;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;


/**
 * Watches a group of {@link AsyncTask}s and calls a {@link TaskGroupCallback} on the main thread once, when every task has finished or was cancelled.
 * The check runs on the main thread after the tasks' <code>onPostExecute</code>.
 */
public final class TaskGroupWatcher implements Runnable
{
	private final static long INTERVAL = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final TaskGroupCallback callback;

	private final AsyncTask<?, ?, ?>[] tasks;


	private TaskGroupWatcher(TaskGroupCallback callback, AsyncTask<?, ?, ?>[] tasks)
	{
		this.callback = callback;
		this.tasks = tasks;
	}


	public static void watch(TaskGroupCallback callback, AsyncTask<?, ?, ?>[] tasks)
	{
		TaskGroupWatcher watcher = new TaskGroupWatcher(callback, tasks);
		watcher.handler.post(watcher);
	}


	@Override
	public void run()
	{
		for (AsyncTask<?, ?, ?> task : tasks)
		{
			if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled())
			{
				handler.postDelayed(this, INTERVAL);
				return;
			}
		}
		callback.onTasksFinished();
	}
}
