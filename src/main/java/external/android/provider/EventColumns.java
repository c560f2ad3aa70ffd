package external.android.provider;

/**
 * Essential Event columns
 *
 */
public interface EventColumns
{
	/**
	 * The access_level column according to the selected structure.
	 */
	public final static String eventAccessLevelColumn = CalendarConfig.useNewColumnNames ? "accessLevel" : "visibility";

	/**
	 * The availability column according to the selected structure.
	 */
	public final static String availabilityColumn = CalendarConfig.useNewColumnNames ? "availability" : "transparency";

	/**
	 * The original sync id column according to the selected structure.
	 */
	public final static String originalSyncIdColumn = CalendarConfig.useNewColumnNames ? "original_sync_id" : "originalEvent";

}
