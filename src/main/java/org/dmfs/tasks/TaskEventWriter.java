package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.dmfs.contacts.BatchOperations;

import external.android.provider.TaskLists;
import external.android.provider.Tasks;
import external.android.provider.TasksAuthority;

/**
 * All access to the task lists and tasks of one account in the tasks provider. Writes are collected and applied by {@link #commit()}.
 */
public final class TaskEventWriter
{
	private final static String[] LIST_COLUMNS = { "_id", "_sync_id", "list_name", "list_color", "sync_enabled", "_dirty", "sync_version" };

	/**
	 * The resolver of the last writer, to tell observers about changes.
	 */
	private static ContentResolver lastResolver;

	private final ContentResolver resolver;
	final String accountName;
	final String accountType;
	private final Uri listsUri;
	private final Uri tasksUri;
	final BatchOperations batch;


	public TaskEventWriter(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		this.listsUri = syncAdapterUri(TaskLists.taskListsUri);
		this.tasksUri = syncAdapterUri(Tasks.tasksUri);
		this.batch = new BatchOperations(resolver, TasksAuthority.tasksAuthorityUri.getAuthority());
		lastResolver = resolver;
	}


	private Uri syncAdapterUri(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter("account_name", accountName).appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
	}


	/**
	 * Returns the task lists of the account.
	 */
	public TaskListInfo[] getTaskLists()
	{
		Cursor cursor = resolver.query(listsUri, LIST_COLUMNS, null, null, null);
		if (cursor == null)
		{
			return new TaskListInfo[0];
		}
		try
		{
			TaskListInfo[] result = new TaskListInfo[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext())
			{
				long id = cursor.getLong(0);
				boolean dirty = cursor.getInt(5) != 0 || hasChangedTasks(id);
				result[i++] = new TaskListInfo(id, cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4) != 0, dirty,
					cursor.getString(6));
			}
			return result;
		}
		finally
		{
			cursor.close();
		}
	}


	private boolean hasChangedTasks(long listId)
	{
		return count("list_id=? AND (_dirty!=0 OR _deleted!=0)", new String[] { Long.toString(listId) }) > 0;
	}


	private int count(String selection, String[] selectionArgs)
	{
		Cursor cursor = resolver.query(tasksUri, new String[] { "_id" }, selection, selectionArgs, null);
		if (cursor == null)
		{
			return 0;
		}
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Queue the insert of a new task list.
	 * 
	 * @param name
	 *            The name of the list.
	 * @param url
	 *            The URL of the remote collection.
	 * @param color
	 *            The color of the list or <code>null</code>.
	 * @param enabled
	 *            Whether the list is synced.
	 */
	public void insertTaskList(String name, String url, Integer color, boolean enabled)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(listsUri);
		builder.withValue("account_name", accountName);
		builder.withValue("account_type", accountType);
		builder.withValue("_sync_id", url);
		builder.withValue("list_name", name);
		if (color != null)
		{
			builder.withValue("list_color", color);
		}
		builder.withValue("visible", enabled ? 1 : 0);
		builder.withValue("sync_enabled", enabled ? 1 : 0);
		builder.withValue("list_owner", accountName);
		builder.withValue("_dirty", 0);
		batch.add(builder.build());
	}


	private void updateList(Long id, String column, Object value)
	{
		batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(listsUri, id)).withValue(column, value).build());
	}


	public void updateTaskList(Long id, String name, Integer color)
	{
		setTaskListName(id, name);
		setTaskListColor(id, color);
	}


	public void setTaskListColor(Long id, Integer color)
	{
		updateList(id, "list_color", color);
	}


	public void setTaskListName(Long id, String name)
	{
		updateList(id, "list_name", name);
	}


	public void setSyncEnabled(Long id, boolean enabled)
	{
		batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(listsUri, id)).withValue("visible", enabled ? 1 : 0)
			.withValue("sync_enabled", enabled ? 1 : 0).build());
	}


	/**
	 * Store the sync token (or CTag) of the last sync of a list.
	 */
	public void setSyncToken(long id, String syncToken)
	{
		updateList(id, "sync_version", syncToken);
	}


	/**
	 * Queue the removal of a task list with all its tasks.
	 */
	public void deleteTaskList(Long id)
	{
		batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(listsUri, id)).build());
	}


	/**
	 * Apply all queued operations.
	 * 
	 * @return <code>true</code> if anything has been written.
	 */
	public boolean commit()
	{
		return batch.applyOperations();
	}


	/**
	 * Finish the sync of a list: apply what is left.
	 */
	public void finishTaskList()
	{
		commit();
	}


	/**
	 * Tell observers of the tasks provider that the task lists have changed.
	 */
	public static void notifyChanged()
	{
		if (lastResolver != null)
		{
			lastResolver.notifyChange(TasksAuthority.tasksAuthorityUri, null, false);
		}
	}


	/**
	 * Query the tasks of a list, the master tasks first.
	 */
	Cursor queryTasks(long listId)
	{
		return resolver.query(tasksUri, null, "list_id=?", new String[] { Long.toString(listId) }, "original_instance_sync_id IS NOT NULL, _id");
	}


	/**
	 * Hand the task with the given row id to the listener.
	 * 
	 * @return <code>true</code> if the task has been found.
	 */
	boolean loadById(long id, EntityCursorListener listener)
	{
		return load("_id=?", new String[] { Long.toString(id) }, listener);
	}


	/**
	 * Hand the instances of the task with the given sync id to the listener.
	 */
	boolean loadBySyncId(String syncId, EntityCursorListener listener)
	{
		return load("original_instance_sync_id=?", new String[] { syncId }, listener);
	}


	private boolean load(String selection, String[] selectionArgs, EntityCursorListener listener)
	{
		Cursor cursor = resolver.query(tasksUri, null, selection, selectionArgs, null);
		if (cursor == null)
		{
			return false;
		}
		try
		{
			boolean found = false;
			while (cursor.moveToNext())
			{
				listener.loadChild(cursor);
				found = true;
			}
			return found;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Returns whether an instance of the task with the given sync id has been changed or deleted in the given list.
	 */
	boolean hasChangedInstances(long listId, String syncId)
	{
		return count("list_id=? AND original_instance_sync_id=? AND (_dirty!=0 OR _deleted!=0)", new String[] { Long.toString(listId), syncId }) > 0;
	}
}
