/*
 * Parses iCalendar text into a VCalendar tree through MimeDirParser and EntityFactory, checks the
 * typed entities it yields, writes the tree back and parses that output again. The shared read
 * helper feeds UTF-8 bytes to the parser, and setUp initializes ICalendarSupport with the
 * Robolectric application before each test reads or builds anything. Besides the round trip, the
 * tests cover parse errors, building components by hand, folding of multi-byte text, the
 * comma-separated date lists handled by DateTimeListEntity, values that fail only when read, and
 * the mapping of TZID names to zone IDs.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.mimedir.icalendar.ICalendarTime;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.TimeZoneMapper;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTimezone;
import org.dmfs.mimedir.icalendar.VTodo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Reads and writes iCalendar objects (RFC 5545) the way the CalDAV and WebCal clients do.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalendarTest
{
	/**
	 * A calendar with one VTIMEZONE, one VEVENT holding a VALARM, and one VTODO, using CRLF line
	 * ends and escaped commas, semicolons and backslashes. The DESCRIPTION continuation line
	 * starts with two spaces: unfolding drops the line break and one space, and the second space
	 * stays in the text, giving "that must be folded".
	 */
	private final static String CALENDAR = "BEGIN:VCALENDAR\r\n" + "VERSION:2.0\r\n" + "PRODID:-//Test//Test//EN\r\n" + "BEGIN:VTIMEZONE\r\n"
		+ "TZID:Europe/Berlin\r\n" + "X-LIC-LOCATION:Europe/Berlin\r\n" + "BEGIN:DAYLIGHT\r\n" + "TZOFFSETFROM:+0100\r\n" + "TZOFFSETTO:+0200\r\n"
		+ "TZNAME:CEST\r\n" + "DTSTART:19700329T020000\r\n" + "RRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\n" + "END:DAYLIGHT\r\n"
		+ "BEGIN:STANDARD\r\n" + "TZOFFSETFROM:+0200\r\n" + "TZOFFSETTO:+0100\r\n" + "TZNAME:CET\r\n" + "DTSTART:19701025T030000\r\n"
		+ "RRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\r\n" + "END:STANDARD\r\n" + "END:VTIMEZONE\r\n" + "BEGIN:VEVENT\r\n"
		+ "UID:event-1@example.com\r\n" + "DTSTAMP:20240101T120000Z\r\n" + "DTSTART;TZID=Europe/Berlin:20240105T100000\r\n"
		+ "DTEND;TZID=Europe/Berlin:20240105T110000\r\n" + "SUMMARY:Team meeting\\, weekly\r\n"
		+ "DESCRIPTION:First line\\nSecond line with a semicolon\\; and a backslash \\\\ and a long tail that\r\n"
		+ "  must be folded\r\n" + "RRULE:FREQ=WEEKLY;BYDAY=FR;COUNT=10\r\n"
		+ "EXDATE;TZID=Europe/Berlin:20240112T100000,20240119T100000\r\n" + "ORGANIZER;CN=Boss:mailto:boss@example.com\r\n"
		+ "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;CN=\"Doe, Jane\";DELEGATED-FROM=\"mailto:a@example.com\",\"mailto:b@example.com\":mailto:jane@example.com\r\n"
		+ "ATTENDEE;RSVP=TRUE;CN=John:mailto:john@example.com\r\n" + "CATEGORIES:Work,Team\\,Core\r\n"
		+ "ATTACH;VALUE=BINARY;ENCODING=BASE64;FMTTYPE=text/plain;FILENAME=a.txt:SGVsbG8gV29ybGQ=\r\n" + "BEGIN:VALARM\r\n"
		+ "ACTION:DISPLAY\r\n" + "DESCRIPTION:Reminder\r\n" + "TRIGGER:-PT15M\r\n" + "END:VALARM\r\n" + "END:VEVENT\r\n" + "BEGIN:VTODO\r\n"
		+ "UID:todo-1@example.com\r\n" + "SUMMARY:File taxes\r\n" + "DUE;VALUE=DATE:20240415\r\n" + "DTSTART:20240401T080000Z\r\n"
		+ "PRIORITY:1\r\n" + "END:VTODO\r\n" + "END:VCALENDAR\r\n";


	/**
	 * Runs before each test so that ICalendarSupport is initialized with the Robolectric
	 * application before any entity is read or built.
	 */
	@Before
	public void setUp()
	{
		ICalendarSupport.init(RuntimeEnvironment.getApplication());
	}


	/**
	 * Reads exactly one top-level entity from the UTF-8 bytes of the text; callers cast the result
	 * to the type they expect, such as VCalendar.
	 */
	private static MimeDirEntity read(String data) throws Exception
	{
		MimeDirParser parser = new MimeDirParser(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29);
		return EntityFactory.readEntity(parser, 93);
	}


	@Test
	public void parseWriteAndParseAgain() throws Exception
	{
		VCalendar calendar = (VCalendar) read(CALENDAR);
		checkCalendar(calendar);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		calendar.writeTo(out);
		String written = out.toString("UTF-8");
		// RFC 5545 limits a content line to 75 octets, so each written line is measured in UTF-8
		// bytes, not in characters.
		for (String line : written.split("\r\n"))
		{
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75);
		}
		// the time zone is kept as it was given
		assertTrue(written.contains("BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\nX-LIC-LOCATION:Europe/Berlin\r\nBEGIN:DAYLIGHT\r\nTZOFFSETFROM:+0100\r\n"));
		assertEquals("text/calendar; charset=utf-8", calendar.getContentType());

		// The written text is parsed again and must hold the same values, and writing the reparsed
		// tree must give the very same text, so serialization is stable after one round trip.
		VCalendar again = (VCalendar) read(written);
		checkCalendar(again);
		assertEquals(written, again.toString());
	}


	/**
	 * Asserts the contents of CALENDAR; it runs on the first parse and on the reparsed output, so
	 * both must carry the same values.
	 */
	private static void checkCalendar(VCalendar calendar)
	{
		assertEquals(1, calendar.getComponents(VTimezone.class).size());
		VTimezone timezone = (VTimezone) calendar.getComponents(VTimezone.class).iterator().next();
		assertEquals("Europe/Berlin", ((TextEntity) timezone.getEntity("TZID")).getValue());

		VEvent event = (VEvent) calendar.getComponents(VEvent.class).iterator().next();
		// The escaped comma in SUMMARY comes back as a plain comma, and in DESCRIPTION the escaped
		// newline, semicolon and backslash become the real characters.
		assertEquals("Team meeting, weekly", ((TextEntity) event.getEntity("SUMMARY")).getValue());
		assertEquals("First line\nSecond line with a semicolon; and a backslash \\ and a long tail that must be folded",
			((TextEntity) event.getEntity("DESCRIPTION")).getValue());
		// RRULE is read as an UnescapedTextEntity, and its value comes back exactly as written,
		// semicolons included.
		assertEquals("FREQ=WEEKLY;BYDAY=FR;COUNT=10", ((UnescapedTextEntity) event.getEntity("RRULE")).getValue());

		// DTSTART carries TZID=Europe/Berlin, so the Time keeps that zone name and is not all-day;
		// 1704445200000 ms is the UTC instant that the later time checks also compare against.
		Time start = ((DateTimeEntity) event.getEntity("DTSTART")).getTime();
		assertEquals("Europe/Berlin", start.timezone);
		assertFalse(start.allDay);
		// 10:00 CET is 09:00 UTC
		assertEquals(1704445200000L, start.toMillis(false));

		List exdates = ((DateTimeListEntity) event.getEntity("EXDATE")).getTimeList();
		assertEquals(2, exdates.size());
		// Both EXDATE values share the DTSTART zone and fall exactly 7 and 14 days of 86400000 ms
		// after DTSTART.
		assertEquals(1704445200000L + 7 * 86400000L, ((Time) exdates.get(0)).toMillis(false));
		assertEquals(1704445200000L + 14 * 86400000L, ((Time) exdates.get(1)).toMillis(false));

		// ATTENDEE properties come back as a list in document order.
		List attendees = event.getEntities("ATTENDEE");
		assertEquals(2, attendees.size());
		TextEntity jane = (TextEntity) attendees.get(0);
		assertEquals("mailto:jane@example.com", jane.getValue());
		// The quoted CN keeps its comma. The lowercase "partstat" still finds PARTSTAT.
		// DELEGATED-FROM has two quoted values, and getParameter returns only the first.
		assertEquals("Doe, Jane", jane.getParameter("CN"));
		assertEquals("ACCEPTED", jane.getParameter("partstat"));
		assertEquals("mailto:a@example.com", jane.getParameter("DELEGATED-FROM"));
		// RSVP belongs to the second attendee only, so the first one has none.
		assertNull(jane.getParameter("RSVP"));
		assertEquals("mailto:boss@example.com", ((TextEntity) event.getEntity("ORGANIZER")).getValue());

		// CATEGORIES is read as the vCard TextListEntity; splitting on commas passes over the
		// escaped one, so Team,Core stays a single value.
		assertEquals(Arrays.asList("Work", "Team,Core"),
			Arrays.asList(((org.dmfs.mimedir.vcard.TextListEntity) event.getEntity("CATEGORIES")).getValues(",")));
		// The base64 ATTACH value is returned as the encoded text, not decoded.
		assertEquals("SGVsbG8gV29ybGQ=", ((TextEntity) event.getEntity("ATTACH")).getValue());

		VAlarm alarm = (VAlarm) event.getComponents(VAlarm.class).iterator().next();
		assertEquals("DISPLAY", ((TextEntity) alarm.getEntity("ACTION")).getValue());
		assertEquals("-PT15M", ((TextEntity) alarm.getEntity("TRIGGER")).getValue());

		VTodo todo = (VTodo) calendar.getComponents(VTodo.class).iterator().next();
		Time due = ((DateTimeEntity) todo.getEntity("DUE")).getTime();
		// DUE has VALUE=DATE, so it is all-day. Time months count from 0, so 20240415 gives year
		// 2024, month 3 (April) and day 15.
		assertTrue(due.allDay);
		assertEquals(2024, due.year);
		assertEquals(3, due.month);
		assertEquals(15, due.monthDay);
		Time todoStart = ((DateTimeEntity) todo.getEntity("DTSTART")).getTime();
		// The trailing Z puts this DTSTART in UTC, with its hour kept as written.
		assertEquals("UTC", todoStart.timezone);
		assertEquals(8, todoStart.hour);
		assertEquals("1", ((TextEntity) todo.getEntity("PRIORITY")).getValue());
	}


	/**
	 * A content line without a colon cannot be split into name and value, so reading must fail
	 * with MimeDirParseException.
	 */
	@Test(expected = MimeDirParseException.class)
	public void malformedContentLine() throws Exception
	{
		read("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY no colon here\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
	}


	@Test
	public void brokenStructure() throws Exception
	{
		// Each input must fail: an END that does not match its BEGIN, input that stops inside open
		// components, a property with no enclosing component, a quoted parameter that never
		// closes, and a property name containing a space.
		String[] broken = { "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\n",
			"VERSION:2.0\r\n", "BEGIN:VCALENDAR\r\nX-BAD;CN=\"open:value\r\nEND:VCALENDAR\r\n", "BEGIN:VCALENDAR\r\nBAD NAME:x\r\nEND:VCALENDAR\r\n" };
		for (String data : broken)
		{
			try
			{
				read(data);
				// Reached only if read returned normally; an AssertionError is not a
				// MimeDirParseException, so it passes the catch and fails the test.
				throw new AssertionError("no exception for " + data);
			}
			catch (MimeDirParseException e)
			{
				// expected
			}
		}
		// bare LF line breaks, tab continuation, blank lines and the end of the input
		VCalendar calendar = (VCalendar) read("BEGIN:VCALENDAR\n\nBEGIN:VEVENT\nSUMMARY:a\n\tb\nEND:VEVENT\nEND:VCALENDAR\n");
		VEvent event = (VEvent) calendar.getComponents(VEvent.class).iterator().next();
		// The tab-led line continues SUMMARY, so "a" and "b" join with nothing between them.
		assertEquals("ab", ((TextEntity) event.getEntity("SUMMARY")).getValue());
		// Passing null as the class selects no component, although the calendar holds a VEVENT.
		assertTrue(calendar.getComponents(null).isEmpty());
	}


	@Test
	public void buildComponents() throws Exception
	{
		// Builds a calendar from EntityFactory and the static create methods instead of parsing,
		// then checks the text that toString writes.
		VCalendar calendar = (VCalendar) EntityFactory.createEntity("VCALENDAR");
		VTodo todo = (VTodo) EntityFactory.createEntity("VTODO");
		calendar.addEntity(todo);
		// This DESCRIPTION holds every character that needs escaping. setEntity below puts
		// "replaced" in its place, so the original value is checked only through the escape
		// helpers at the end.
		todo.addEntity(VTodo.createTextEntity("", "DESCRIPTION", "a;b,c\\d\ne"));
		todo.addEntity(VTodo.createTextEntity("", "RRULE", "FREQ=DAILY;COUNT=2"));

		Time utc = new ICalendarTime("UTC");
		// Time.set takes second, minute, hour, day, month and year, with months from 0. This is
		// 09:30:00 on day 1 of month 1 (February) in UTC, written as 20240201T093000Z.
		utc.set(0, 30, 9, 1, 1, 2024);
		todo.addEntity(VTodo.createTimeEntity("", "DTSTART", utc));
		Time zoned = new ICalendarTime("America/New_York");
		// A zone other than UTC is written as local time with a TZID parameter: 17:00 on February
		// 2 becomes DUE;TZID=America/New_York:20240202T170000.
		zoned.set(0, 0, 17, 2, 1, 2024);
		todo.addEntity(VTodo.createTimeEntity("", "DUE", zoned));
		Time day = new ICalendarTime("UTC");
		// The three-argument set makes an all-day Time, day 3 of February, so EXDATE is written
		// with VALUE=DATE as 20240203.
		day.set(3, 1, 2024);
		todo.addEntity(VTodo.createTimeListEntity("", "EXDATE", new ArrayList<Time>(Arrays.asList(day))));
		todo.setEntity(VTodo.createTextEntity("", "DESCRIPTION", "replaced"));

		String text = calendar.toString();
		assertTrue(text, text.contains("\r\nDESCRIPTION:replaced\r\n"));
		assertTrue(text, text.contains("\r\nRRULE:FREQ=DAILY;COUNT=2\r\n"));
		assertTrue(text, text.contains("\r\nDTSTART:20240201T093000Z\r\n"));
		assertTrue(text, text.contains("\r\nDUE;TZID=America/New_York:20240202T170000\r\n"));
		assertTrue(text, text.contains("\r\nEXDATE;VALUE=DATE:20240203\r\n"));
		assertEquals("a;b,c\\d\ne", MimeDirProperty.unescape(MimeDirProperty.escape("a;b,c\\d\ne")));
		// escape puts a backslash before each semicolon, comma and backslash and writes a newline
		// as backslash-n; unescape restores the exact original.
		assertEquals("a\\;b\\,c\\\\d\\ne", MimeDirProperty.escape("a;b,c\\d\ne"));

		// After removeEntities no DESCRIPTION is found, and removeEntity takes the whole VTODO out
		// of the calendar.
		todo.removeEntities("DESCRIPTION");
		assertNull(todo.getEntity("description"));
		calendar.removeEntity(todo);
		assertTrue(calendar.getComponents(VTodo.class).isEmpty());
	}


	@Test
	public void foldingKeepsUtf8Sequences() throws Exception
	{
		// Sixty pairs of a two-byte and a three-byte UTF-8 character make 120 characters but 300
		// bytes, so the value must be folded several times. The test passes only if every line
		// stays within 75 bytes and reparsing restores the exact string, so no fold may split a
		// character's byte sequence.
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < 60; i++)
		{
			value.append("\u00e4\u20ac");
		}
		VCalendar calendar = (VCalendar) EntityFactory.createEntity("VCALENDAR");
		calendar.addEntity(VCalendar.createTextEntity("", "X-LONG", value.toString()));
		byte[] data = calendar.toString().getBytes(StandardCharsets.UTF_8);
		for (String line : new String(data, StandardCharsets.UTF_8).split("\r\n"))
		{
			assertTrue(line.getBytes(StandardCharsets.UTF_8).length <= 75);
		}
		VCalendar again = (VCalendar) read(new String(data, StandardCharsets.UTF_8));
		assertEquals(value.toString(), ((TextEntity) again.getEntity("X-LONG")).getValue());
	}


	@Test
	public void providerDateLists()
	{
		// A null string parses to an empty list, and an empty list serializes to null, as checked
		// below.
		assertTrue(DateTimeListEntity.parse(null, "UTC").isEmpty());
		// Values are separated by commas; 20240105T090000Z is 1704445200000 ms, the same instant
		// as the Berlin DTSTART of CALENDAR.
		List times = DateTimeListEntity.parse("20240105T090000Z,20240112T090000Z", "UTC");
		assertEquals(2, times.size());
		assertEquals(1704445200000L, ((Time) times.get(0)).toMillis(false));
		assertEquals("20240105T090000Z,20240112T090000Z", DateTimeListEntity.serialize(times, "UTC"));

		// a zone prefix and times in another zone are converted to UTC
		List berlin = DateTimeListEntity.parse("Europe/Berlin;20240105T100000", "UTC");
		// A zone prefix ends at the semicolon. Berlin is at UTC+1 in January, so 10:00 there is
		// written as 09:00Z.
		assertEquals("20240105T090000Z", DateTimeListEntity.serialize(berlin, "UTC"));
		// A bare date without a time parses to an all-day Time.
		assertTrue(((Time) DateTimeListEntity.parse("20240105", "UTC").get(0)).allDay);
		assertNull(DateTimeListEntity.serialize(new ArrayList(), "UTC"));
	}


	@Test
	public void invalidValues() throws Exception
	{
		// Reading succeeds although the values are bad. The dashed date, month 13 and the
		// non-base64 text raise InvalidValueException only when getTime or getValue is called.
		VCalendar calendar = (VCalendar) read("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:2024-01-05\r\nDTEND:20241305T100000\r\n"
			+ "ATTACH;VALUE=BINARY;ENCODING=BASE64:not*base64\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		VEvent event = (VEvent) calendar.getComponents(VEvent.class).iterator().next();
		for (String name : new String[] { "DTSTART", "DTEND", "ATTACH" })
		{
			try
			{
				MimeDirEntity entity = event.getEntity(name);
				if (entity instanceof DateTimeEntity)
				{
					((DateTimeEntity) entity).getTime();
				}
				else
				{
					((TextEntity) entity).getValue();
				}
				throw new AssertionError("no exception for " + name);
			}
			catch (InvalidValueException e)
			{
				// expected
			}
		}
	}


	@Test
	public void timeZoneNames() throws Exception
	{
		// TZIDs of their own are mapped through their VTIMEZONE: by X-LIC-LOCATION, else by the offsets
		VCalendar calendar = (VCalendar) read("BEGIN:VCALENDAR\r\nBEGIN:VTIMEZONE\r\nTZID:Tokyo time\r\nX-LIC-LOCATION:Asia/Tokyo\r\n"
			+ "BEGIN:STANDARD\r\nTZOFFSETFROM:+0900\r\nTZOFFSETTO:+0900\r\nDTSTART:19700101T000000\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n"
			+ "BEGIN:VTIMEZONE\r\nTZID:(UTC+01:00) Own Zone\r\nBEGIN:STANDARD\r\nTZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\n"
			+ "DTSTART:16010101T030000\r\nEND:STANDARD\r\nBEGIN:DAYLIGHT\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\n"
			+ "DTSTART:16010101T020000\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\nBEGIN:VEVENT\r\n"
			+ "DTSTART;TZID=\"(UTC+01:00) Own Zone\":20240105T100000\r\nDTEND;TZID=Tokyo time:20240105T180000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		VEvent event = (VEvent) calendar.getComponents(VEvent.class).iterator().next();
		// The custom zone has no X-LIC-LOCATION, so it is matched by its offsets. At +0100 in
		// January, 10:00 becomes 09:00 UTC, which is 1704445200000 ms.
		assertEquals(1704445200000L, ((DateTimeEntity) event.getEntity("DTSTART")).getTime().toMillis(false));
		// "Tokyo time" maps through X-LIC-LOCATION to Asia/Tokyo, and 18:00 at +0900 is the same
		// 09:00 UTC instant.
		assertEquals("Asia/Tokyo", ((DateTimeEntity) event.getEntity("DTEND")).getTime().timezone);
		assertEquals(1704445200000L, ((DateTimeEntity) event.getEntity("DTEND")).getTime().toMillis(false));


		// map returns null for null and strips surrounding quotes. It turns a long descriptive
		// zone name and a path ending in the zone ID into that ID, and returns an unknown name
		// unchanged.
		assertNull(TimeZoneMapper.map(null));
		assertEquals("Europe/Berlin", TimeZoneMapper.map("\"Europe/Berlin\""));
		assertEquals("Europe/Berlin", TimeZoneMapper.map("W. Europe Standard Time"));
		assertEquals("Europe/Berlin", TimeZoneMapper.map("/mozilla.org/20070129_1/Europe/Berlin"));
		assertEquals("My Zone", TimeZoneMapper.map("My Zone"));
	}
}
