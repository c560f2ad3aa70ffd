package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Essential ExtendedProperties columns
 *
 */
public final class ExtendedProperties implements BaseColumns, EventColumns

{
	/**
	 * The extended properties table
	 */
	public final static Uri extendedPropertiesUri = Uri.parse("content://com.android.calendar/extendedproperties");
}
