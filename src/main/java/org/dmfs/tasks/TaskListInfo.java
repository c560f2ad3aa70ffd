package org.dmfs.tasks;

/**
 * One task list of an account as stored in the tasks provider.
 */
public final class TaskListInfo
{
	/**
	 * The row id of the list.
	 */
	public final long id;

	/**
	 * The URL of the remote collection.
	 */
	public final String url;

	public final String name;

	public final int color;

	public final boolean syncEnabled;

	/**
	 * Whether the list or one of its tasks has local changes.
	 */
	public final boolean dirty;

	/**
	 * The sync token (or CTag) of the last sync, <code>null</code> before the first one.
	 */
	public final String syncToken;


	TaskListInfo(long id, String url, String name, int color, boolean syncEnabled, boolean dirty, String syncToken)
	{
		this.id = id;
		this.url = url;
		this.name = name;
		this.color = color;
		this.syncEnabled = syncEnabled;
		this.dirty = dirty;
		this.syncToken = syncToken;
	}
}
