package external.android.provider;

import android.net.Uri;
import android.os.Build;

/**
 * This class contains some configuration used throughout this app to deal
 * with the differences between Android versions.
 */
public final class CalendarConfig
{
	/**
	 * true if this device uses the new calendar provider structure.
	 */
	public final static boolean useNewColumnNames = Build.VERSION.SDK_INT >= 14;

	/**
	 * The base URI of the calendar provider.
	 */
	public final static Uri calendarUri = Uri.parse("content://com.android.calendar");
}
