package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Essential Attendees columns
 *
 */
public final class Attendees implements BaseColumns, EventColumns

{
	/**
	 * The attendees table
	 */
	public final static Uri attendeesUri = Uri.parse("content://com.android.calendar/attendees");
}
