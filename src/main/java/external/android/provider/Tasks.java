package external.android.provider;

import android.net.Uri;

/**
 * Implementing NullHolder makes nullInteger available here as Tasks.nullInteger without a separate
 * import.
 */
public final class Tasks implements NullHolder
{

	/**
	 * The main tasks table.
	 */
	public final static Uri tasksUri = Uri.parse("content://org.dmfs.tasks/tasks");

	/**
	 * The available columns in the {@link #tasksUri} table.
	 */
	public final static String[] taskColumns = new String[] {
			"_dirty",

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
