package org.dmfs.datetime;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;


/**
 * An absolute point in time, written in the UTC form of RFC 5545 (e.g. <code>20240131T120000Z</code>), as CalDAV time ranges need it.
 */
public final class DateTime
{
	private final long timestamp;


	/**
	 * Create a date-time.
	 * 
	 * @param timestamp
	 *            Milliseconds since the epoch.
	 */
	public DateTime(long timestamp)
	{
		this.timestamp = timestamp;
	}


	@Override
	public String toString()
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(timestamp);
		return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}
}
