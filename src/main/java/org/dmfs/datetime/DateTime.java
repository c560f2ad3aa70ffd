package org.dmfs.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


/**
 * A point in time in UTC. Its {@link #toString()} is the iCalendar DATE-TIME form, such as <code>20240131T120000Z</code>.
 */
public final class DateTime
{
	private final long mTimestamp;


	/**
	 * @param timestamp
	 *            Milliseconds since the epoch.
	 */
	public DateTime(long timestamp)
	{
		mTimestamp = timestamp;
	}


	@Override
	public String toString()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(mTimestamp));
	}
}
