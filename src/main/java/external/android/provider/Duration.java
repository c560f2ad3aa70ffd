package external.android.provider;

import java.text.ParseException;


/**
 * A duration as defined in RFC 5545, section 3.3.6, e.g. <code>P2W</code>, <code>P1DT2H</code> or <code>-PT15M</code>.
 */
public final class Duration
{
	private final static long SECOND = 1000L;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;

	/**
	 * 1 for positive durations, -1 for negative ones.
	 */
	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	/**
	 * Parse a duration in the strict form of RFC 5545.
	 * 
	 * @param value
	 *            The duration string.
	 * @throws ParseException
	 *             if the value is not a valid duration.
	 */
	public void parse(String value) throws ParseException
	{
		parse(value, false);
	}


	/**
	 * Parse a duration. A lenient parser accepts lower case letters, weeks mixed with other components and time components without a leading "T".
	 * 
	 * @param value
	 *            The duration string.
	 * @param lenient
	 *            Whether to accept values that do not follow RFC 5545 strictly.
	 * @throws ParseException
	 *             if the value is not a valid duration.
	 */
	public void parse(String value, boolean lenient) throws ParseException
	{
		if (value == null)
		{
			throw new ParseException("duration is null", 0);
		}
		String s = value.trim();
		if (lenient)
		{
			s = s.toUpperCase();
		}
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;

		int pos = 0;
		int len = s.length();
		if (pos < len && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
		{
			sign = s.charAt(pos) == '-' ? -1 : 1;
			pos++;
		}
		if (pos >= len || s.charAt(pos) != 'P')
		{
			throw new ParseException("duration must start with P: " + value, pos);
		}
		pos++;

		boolean time = false;
		boolean any = false;
		int number = -1;
		for (; pos < len; pos++)
		{
			char c = s.charAt(pos);
			if (c >= '0' && c <= '9')
			{
				number = (number < 0 ? 0 : number * 10) + (c - '0');
				continue;
			}
			if (c == 'T' && number < 0 && !time)
			{
				time = true;
				continue;
			}
			if (number < 0)
			{
				throw new ParseException("missing number in duration: " + value, pos);
			}
			if (c == 'W' && !time && (lenient || !any))
			{
				weeks = number;
			}
			else if (c == 'D' && !time && (lenient || weeks == 0))
			{
				days = number;
			}
			else if (c == 'H' && (time || lenient))
			{
				hours = number;
			}
			else if (c == 'M' && (time || lenient))
			{
				minutes = number;
			}
			else if (c == 'S' && (time || lenient))
			{
				seconds = number;
			}
			else
			{
				throw new ParseException("illegal character in duration: " + value, pos);
			}
			any = true;
			number = -1;
		}
		if (!any || number >= 0 || (!lenient && weeks != 0 && (days != 0 || time)))
		{
			throw new ParseException("invalid duration: " + value, pos);
		}
	}


	/**
	 * Returns the length of this duration in milliseconds, negative for negative durations.
	 */
	public long getMillis()
	{
		return sign * (weeks * WEEK + days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
	}


	/**
	 * Set this duration to the given number of milliseconds. Whole weeks go into {@link #weeks}, the rest into days, hours, minutes and seconds.
	 */
	public void set(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		long rest = Math.abs(millis) / SECOND;
		seconds = (int) (rest % 60);
		rest /= 60;
		minutes = (int) (rest % 60);
		rest /= 60;
		hours = (int) (rest % 24);
		rest /= 24;
		weeks = (int) (rest / 7);
		days = (int) (rest % 7);
	}


	/**
	 * Same as {@link #set(long)}.
	 */
	public void setMillis(long millis)
	{
		set(millis);
	}


	/**
	 * Returns this duration in the form of RFC 5545. Weeks are written as such only if there is nothing else, otherwise they are counted as days.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(16);
		if (sign < 0)
		{
			sb.append('-');
		}
		sb.append('P');
		if (weeks != 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0)
		{
			return sb.append(weeks).append('W').toString();
		}
		int allDays = weeks * 7 + days;
		if (allDays != 0)
		{
			sb.append(allDays).append('D');
		}
		if (hours != 0 || minutes != 0 || seconds != 0)
		{
			sb.append('T');
			if (hours != 0)
			{
				sb.append(hours).append('H');
			}
			if (minutes != 0)
			{
				sb.append(minutes).append('M');
			}
			if (seconds != 0)
			{
				sb.append(seconds).append('S');
			}
		}
		else if (allDays == 0)
		{
			sb.append("T0S");
		}
		return sb.toString();
	}
}
