package external.android.provider;

import java.text.ParseException;


/**
 * A duration value of RFC 5545 3.3.6: <code>[+/-]P(nW / nD[T[nH][nM][nS]] / T[nH][nM][nS])</code>, as used in DURATION, TRIGGER and
 * X-PUBLISHED-TTL and in the duration column of the providers.
 */
public final class Duration
{
	private final static long SECOND = 1000L;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;

	/**
	 * 1 or -1.
	 */
	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	/**
	 * Parses a duration strictly as RFC 5545 writes it.
	 * 
	 * @throws ParseException
	 *             if the value is not a duration.
	 */
	public void parse(String value) throws ParseException
	{
		parse(value, false);
	}


	/**
	 * Parses a duration.
	 * 
	 * @param value
	 *            The duration.
	 * @param lenient
	 *            If <code>true</code> also accept lower case letters, weeks together with other parts (e.g. "P1W2D") and time parts without
	 *            'T'.
	 * @throws ParseException
	 *             if the value is not a duration.
	 */
	public void parse(String value, boolean lenient) throws ParseException
	{
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;
		if (value == null)
		{
			throw new ParseException("duration is null", 0);
		}
		String text = lenient ? value.trim().toUpperCase() : value;
		int pos = 0;
		if (text.startsWith("-") || text.startsWith("+"))
		{
			sign = text.charAt(0) == '-' ? -1 : 1;
			pos++;
		}
		if (pos >= text.length() || text.charAt(pos++) != 'P')
		{
			throw new ParseException("duration must start with P: " + value, pos);
		}
		boolean time = false;
		boolean any = false;
		int number = -1;
		for (; pos < text.length(); pos++)
		{
			char c = text.charAt(pos);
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
				throw new ParseException("unexpected '" + c + "' in duration: " + value, pos);
			}
			any = true;
			number = -1;
		}
		if (!any || number >= 0)
		{
			throw new ParseException("incomplete duration: " + value, pos);
		}
	}


	/**
	 * @return The length of the duration in milliseconds, negative if the sign is.
	 */
	public long getMillis()
	{
		return sign * (weeks * WEEK + days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
	}


	/**
	 * Sets the duration to the given length: whole weeks if it is a multiple of a week, else days, hours, minutes and seconds (milliseconds
	 * are dropped).
	 */
	public void set(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		long rest = Math.abs(millis);
		weeks = days = 0;
		if (rest >= WEEK && rest % WEEK == 0)
		{
			weeks = (int) (rest / WEEK);
			rest = 0;
		}
		days = (int) (rest / DAY);
		rest %= DAY;
		hours = (int) (rest / HOUR);
		rest %= HOUR;
		minutes = (int) (rest / MINUTE);
		rest %= MINUTE;
		seconds = (int) (rest / SECOND);
	}


	/**
	 * @return The duration in the form of RFC 5545, e.g. "P1D", "-PT15M", "P2W", "PT0S" for zero.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(16);
		if (sign < 0 && getMillis() != 0)
		{
			result.append('-');
		}
		result.append('P');
		if (weeks != 0)
		{
			result.append(weeks).append('W');
		}
		if (days != 0)
		{
			result.append(days).append('D');
		}
		if (hours != 0 || minutes != 0 || seconds != 0 || weeks == 0 && days == 0)
		{
			result.append('T');
			if (hours != 0)
			{
				result.append(hours).append('H');
			}
			if (minutes != 0)
			{
				result.append(minutes).append('M');
			}
			if (seconds != 0 || hours == 0 && minutes == 0)
			{
				result.append(seconds).append('S');
			}
		}
		return result.toString();
	}
}
