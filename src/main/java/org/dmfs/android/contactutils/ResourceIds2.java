package org.dmfs.android.contactutils;

/**
 * Groups the string resource ids of the account lists and the copy progress, taken from the generated R class.
 */
public final class ResourceIds2
{
	public final static int accounts_loaded = R.string.accounts_loaded;

	public final static int loading_accounts = R.string.loading_accounts;

	public final static int default_account_name = R.string.default_account_name;

	public final static int default_account_type = R.string.default_account_type;

	public final static int localAccountLabel = R.string.local_account_label;

	/**
	 * The label of the progress button once the copy is complete.
	 */
	public final static int copyButtonClose = R.string.copy_button_close;

	/**
	 * The label of the progress button while the copy runs.
	 */
	public final static int copyButtonHide = R.string.copy_button_hide;

	public final static int copyComplete = R.string.copy_complete;

	/**
	 * The progress text, formatted with the number of copied and the number of all contacts.
	 */
	public final static int copyProgressFormat = R.string.copy_progress_format;

	public final static int copyWaitingForSync = R.string.copy_waiting_for_sync;

	public final static int copyNotificationTitle = R.string.copy_notification_title;
}
