package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Essential Events columns
 *
 */
public final class Events implements BaseColumns, CalendarColumns, EventColumns
{
	/**
	 * The events table
	 */
	public final static Uri eventsUri = Uri.parse("content://com.android.calendar/events");

	/**
	 * The deleted events table.
	 */
	public final static Uri deletedEventsUri = Uri.parse("content://com.android.calendar/deleted_events");

	/**
	 * The color column according to the selected structure.
	 */
	public final static String eventColorColumn = CalendarConfig.useNewColumnNames ? "eventColor" : "color";

	/**
	 * The sync_data column according to the selected structure.
	 */
	public final static String syncDataColumn = CalendarConfig.useNewColumnNames ? "sync_data1" : "_sync_version";

	/**
	 * A projection of the account name and the sync id.
	 */
	private final static String[] syncIdProjection = { accountNameColumn, "_sync_id" };

	/**
	 * The projection that returns attendee details.
	 */
	private final static String[] attendeeProjection = { "attendeeName", "attendeeEmail", "attendeeRelationship",
			"attendeeType", "attendeeStatus" };


}
