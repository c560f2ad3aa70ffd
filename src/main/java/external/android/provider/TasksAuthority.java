package external.android.provider;

import android.net.Uri;

/**
 * Base URI of the tasks provider. TaskLists and Tasks use the same authority.
 */
public final class TasksAuthority
{
	/**
	 * The authority of the content provider.
	 */
	public final static Uri tasksAuthorityUri = Uri.parse("content://org.dmfs.tasks");
}
