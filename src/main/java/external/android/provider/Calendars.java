package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Essential Calendars columns
 *
 */
public final class Calendars implements BaseColumns, CalendarColumns
{
	/**
	 * The calendars table
	 */
	public final static Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");

	/**
	 * The display name column according to the selected structure.
	 */
	public final static String displayNameColumn = CalendarConfig.useNewColumnNames ? "calendar_displayName" : "displayName";

	/**
	 * A selection statement to filter by account name and type.
	 */
	private final static String accountSelection = accountNameColumn + "=? AND " + accountTypeColumn + "=?";

}
