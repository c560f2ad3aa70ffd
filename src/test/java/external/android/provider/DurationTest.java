/*
 * Tests that durations round-trip between text and milliseconds, and which strings the parser
 * rejects.
 */
package external.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;


/**
 * RFC 5545 durations as alarms, events and WebCal feeds read and write them.
 */
public class DurationTest
{
	@Test
	public void parseAndFormat() throws ParseException
	{
		Duration duration = new Duration();
		duration.parse("-PT15M");
		assertEquals(-900000L, duration.getMillis());
		assertEquals("-PT15M", duration.toString());

		duration.parse("P1DT2H3M4S");
		// One day, two hours, three minutes and four seconds: 86400000 + 7200000 + 180000 + 4000 =
		// 93784000.
		assertEquals(93784000L, duration.getMillis());
		assertEquals("P1DT2H3M4S", duration.toString());

		// With true, lowercase, weeks mixed with days, and hours without T are accepted; the
		// one-argument form rejects "P1W2D" and "P1H" below.
		duration.parse("p1w2d", true);
		assertEquals(9 * 86400000L, duration.getMillis());
		duration.parse("P1H", true);
		assertEquals(3600000L, duration.getMillis());

		for (String invalid : new String[] { "", "P", "PT", "1D", "P1W2D", "P1H", "PT1D", "P1", "PXD" })
		{
			try
			{
				duration.parse(invalid);
				fail("parsed " + invalid);
			}
			catch (ParseException e)
			{
				// expected
			}
		}
	}


	@Test
	public void setFromMillis()
	{
		Duration duration = new Duration();
		duration.set(-15 * 60000L);
		assertEquals("-PT15M", duration.toString());
		// Fourteen days format as P2W, while eight days and an hour below stay P8DT1H, with days
		// set to 8.
		duration.set(14 * 86400000L);
		assertEquals("P2W", duration.toString());
		duration.set(8 * 86400000L + 3600000L);
		assertEquals(8, duration.days);
		assertEquals("P8DT1H", duration.toString());
		duration.set(0);
		assertEquals("PT0S", duration.toString());
	}
}
