package external.android.provider;

/**
 * Essential Calendars columns
 *
 */
public interface CalendarColumns
{
	/**
	 * The color column according to the selected structure.
	 */
	public final static String colorColumn = CalendarConfig.useNewColumnNames ? "calendar_color" : "color";

	/**
	 * The access_level column according to the selected structure.
	 */
	public final static String accessLevelColumn = CalendarConfig.useNewColumnNames ? "calendar_access_level" : "access_level";

	/**
	 * The visible column according to the selected structure.
	 */
	public final static String visibleColumn = CalendarConfig.useNewColumnNames ? "visible" : "selected";

	/**
	 * The account-name column according to the selected structure.
	 */
	public final static String accountNameColumn = CalendarConfig.useNewColumnNames ? "account_name" : "_sync_account";

	/**
	 * The account-type column according to the selected structure.
	 */
	public final static String accountTypeColumn = CalendarConfig.useNewColumnNames ? "account_type" : "_sync_account_type";

	/**
	 * From SDK 14 the sync version lives in the generic cal_sync1 column. Earlier it uses
	 * _sync_version, the same column that Events.syncDataColumn picks on those devices.
	 */
	public final static String syncVersionColumn = CalendarConfig.useNewColumnNames ? "cal_sync1" : "_sync_version";

	public final static String dirtyColumn = CalendarConfig.useNewColumnNames ? "dirty" : "_sync_dirty";

}
