package org.dmfs.caldav.lib;

/**
 * The ids of the strings of the calendar account app.
 */
public final class SyncConstants
{
	public static final int app_name = R.string.app_name;
	public static final int default_sync_range_future = R.string.default_sync_range_future;
	public static final int default_sync_range_past = R.string.default_sync_range_past;
	public static final int task_app_notification_action = R.string.task_app_notification_action;
	public static final int task_app_notification_message = R.string.task_app_notification_message;
	public static final int task_app_notification_text = R.string.task_app_notification_text;
	public static final int task_app_notification_title = R.string.task_app_notification_title;
	public static final int task_app_required = R.string.task_app_required;
	public static final int tasksEnabled = R.string.tasks_enabled;
	public static final int user_agent = R.string.user_agent;

	private SyncConstants()
	{
	}
}
