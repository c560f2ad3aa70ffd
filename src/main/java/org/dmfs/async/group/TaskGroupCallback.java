package org.dmfs.async.group;

/**
 * Called by {@link TaskGroupWatcher} once all tasks of a group are done.
 */
public interface TaskGroupCallback
{
	void onTasksFinished();
}
