package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Essential Reminder columns
 *
 */
public final class Reminders implements BaseColumns, EventColumns

{
	/**
	 * The reminders table
	 */
	public final static Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
}
