package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Essential Instance columns
 *
 */
public final class Instances implements BaseColumns, CalendarColumns, EventColumns

{
	/**
	 * The instances table, queried by time range
	 */
	public final static Uri whenUri = Uri.parse("content://com.android.calendar/instances/when");

	/**
	 * The instances table, queried by day range
	 */
	public final static Uri whenByDayUri = Uri.parse("content://com.android.calendar/instances/whenbyday");


	/**
	 * Keeps only instances of visible calendars. The column is "visible" or "selected", depending
	 * on the SDK level.
	 */
	private final static String instanceSelection = visibleColumn + "=1";

}
