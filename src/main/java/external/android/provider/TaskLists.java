package external.android.provider;

import android.net.Uri;

/**
 * Essential TaskLists columns
 *
 */
public final class TaskLists
{

	/**
	 * The tasklists table
	 */
	public final static Uri taskListsUri = Uri.parse("content://org.dmfs.tasks/tasklists");

	/**
	 * The available columns in the {@link #taskListsUri} table.
	 */
	public final static String[] taskListColumns = new String[] {
			"list_access_level",
			"_dirty",

			"list_owner",
			"sync1",
			"sync2",
			"sync3",
			"sync4",
			"sync5",
			"sync6",
			"sync7",
			"sync8",
			"_sync_id",
			"sync_version" };

}
