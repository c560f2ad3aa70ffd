/*
 * Scans iCalendar bytes with ScanEngine, which finds byte ranges between BEGIN and END lines and
 * attaches tokens to each range from the scanner factories added to its rule. The factories are
 * fields, so a test can find a token by comparing its factory by identity. scan builds a fresh
 * engine for each input, with a VEVENT rule (digest, UID, TZID parameter) and a VTIMEZONE rule
 * (TZID). Results are read through the collectors list and the maps by token and by factory, and
 * one test streams chosen ranges back out of a file with RangeInputStream.
 */
package org.dmfs.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;
import org.dmfs.scan.core.digest.DigestFactory;
import org.dmfs.scan.core.text.PrefixFactory;
import org.dmfs.scan.io.RangeInputStream;
import org.dmfs.tags.prefix.PrefixDescriptor;
import org.dmfs.tags.range.ResultCollector;
import org.dmfs.tags.range.simple.SimpleTagRangeDescriptor;
import org.junit.Test;

/**
 * Indexes iCalendar data the way the WebCal feed does: ranges of VEVENT and VTIMEZONE with UID, TZID and a digest of the lines.
 */
public class ScanEngineTest
{
    /**
     * The digest passes over empty lines and lines starting with DTSTAMP, so a new timestamp or an
     * added blank line leaves it unchanged.
     */
    private final ScannerFactory digest = new DigestFactory(line -> line.isEmpty() || line.startsWith("DTSTAMP"));
    private final ScannerFactory uid = new PrefixFactory("UID:");
    private final ScannerFactory tzid = new PrefixFactory("TZID:");
    /**
     * Takes the text after ";TZID=" that the pattern matches: a quoted string with its quotes, or
     * the run up to the first colon, comma or semicolon.
     */
    private final ScannerFactory tzidParam = new PrefixDescriptor(";TZID=", "^(\"[^\"]+\"|[^:,;]+)");

    private static final String TZ = "BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\nBEGIN:STANDARD\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n";


    public ScanEngineTest() throws Exception
    {
    }


    /**
     * eol goes into the BEGIN and END markers, so the same rules find ranges in CRLF or LF input.
     */
    private ScanResult scan(String ics, String eol) throws Exception
    {
        ScanEngine engine = new ScanEngine(new ByteArrayInputStream(ics.getBytes(StandardCharsets.UTF_8)));
        SimpleTagRangeDescriptor events = new SimpleTagRangeDescriptor("BEGIN:VEVENT" + eol, "END:VEVENT" + eol, 10);
        events.addTag(digest);
        events.addTag(uid);
        events.addTag(tzidParam);
        SimpleTagRangeDescriptor zones = new SimpleTagRangeDescriptor("BEGIN:VTIMEZONE" + eol, "END:VTIMEZONE" + eol, 10);
        zones.addTag(tzid);
        engine.addRule(events).addRule(zones);
        return engine.buildResult();
    }


    private static String event(String uid, String... lines)
    {
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\n" + String.join("\r\n", lines) + "\r\nEND:VEVENT\r\n";
    }


    /**
     * Returns the first token in the collector made by this very factory instance, or null if
     * there is none.
     */
    private Token token(ResultCollector collector, ScannerFactory factory)
    {
        for (Object t : collector.getTokens())
        {
            if (((Token) t).getFactory() == factory)
            {
                return (Token) t;
            }
        }
        return null;
    }


    private String etag(String ics) throws Exception
    {
        // The digest token of the first range, as a string, is the value the digest tests compare.
        return token((ResultCollector) scan(ics, "\r\n").collectors.get(0), digest).toString();
    }


    @Test
    public void testRangesAndTokens() throws Exception
    {
        String first = event("a1@example.com", "DTSTART;TZID=Europe/Berlin:20260101T100000", "SUMMARY:UUID:x");
        String second = event("b2", "DTSTART;TZID=\"Europe/Berlin\":20260102T100000");
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + TZ + first + second + "END:VCALENDAR\r\n";
        ScanResult result = scan(ics, "\r\n");

        assertEquals(3, result.collectors.size());
        String[] texts = { TZ, first, second };
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < 3; ++i)
        {
            ResultCollector c = (ResultCollector) result.collectors.get(i);
            // getEnd is inclusive, hence the +1. Each range runs from its BEGIN line through the
            // line ending of its END line, and the ranges come in document order.
            assertEquals(texts[i], ics.substring((int) c.getStart(), (int) c.getEnd() + 1));
            Token u = token(c, uid);
            // A VTIMEZONE range has no UID token, so its TZID token is used instead. The "UID:"
            // inside SUMMARY:UUID:x does not replace the event's UID token.
            uids.add(u == null ? String.valueOf(token(c, tzid)) : u + " " + token(c, tzidParam));
        }
        // The quoted TZID parameter keeps its quotes.
        assertEquals(Arrays.asList("Europe/Berlin", "a1@example.com Europe/Berlin", "b2 \"Europe/Berlin\""), uids);

        // an LF feed gives the same ranges
        assertEquals(3, scan(ics.replace("\r\n", "\n"), "\n").collectors.size());
    }


    @Test
    public void testRecurrenceOverridesShareTheirUid() throws Exception
    {
        String ics = event("r1", "RRULE:FREQ=DAILY") + event("other") + event("r1", "RECURRENCE-ID:20260102T100000Z");
        ScanResult result = scan(ics, "\r\n");

        Token master = token((ResultCollector) result.collectors.get(0), uid);
        // The first and third events share UID r1, so one token maps to both ranges, while the UID
        // factory still made three tokens.
        assertEquals(Arrays.asList(result.collectors.get(0), result.collectors.get(2)), result.collectorsByToken.get(master));
        assertEquals(3, ((List) result.tokensByFactory.get(uid)).size());
    }


    @Test
    public void testDigest() throws Exception
    {
        String base = etag(event("e", "DTSTAMP:20260101T000000Z", "SUMMARY:one", "LOCATION:two"));

        // A new DTSTAMP and an empty line are skipped, so the digest stays the same. Changed text,
        // swapped lines or a repeated line each change it.
        assertEquals(base, etag(event("e", "DTSTAMP:20261231T000000Z", "SUMMARY:one", "", "LOCATION:two")));
        assertNotEquals(base, etag(event("e", "DTSTAMP:20260101T000000Z", "SUMMARY:one!", "LOCATION:two")));
        assertNotEquals(base, etag(event("e", "DTSTAMP:20260101T000000Z", "LOCATION:two", "SUMMARY:one")));
        assertNotEquals(base, etag(event("e", "DTSTAMP:20260101T000000Z", "SUMMARY:one", "LOCATION:two", "CATEGORIES:x", "CATEGORIES:x")));
        // the last line counts too
        assertNotEquals(etag(event("e", "SUMMARY:one") + event("f")), etag(event("e", "SUMMARY:two") + event("f")));
        // The digest is written as 32 characters.
        assertEquals(32, base.length());
    }


    @Test
    public void testRangeInputStream() throws Exception
    {
        String ics = "BEGIN:VCALENDAR\r\n" + TZ + event("x", "SUMMARY:s") + "END:VCALENDAR\r\n";
        List ranges = scan(ics, "\r\n").collectors;
        File file = File.createTempFile("scan", ".ics");
        Files.write(file.toPath(), ics.getBytes(StandardCharsets.UTF_8));
        List reversed = new ArrayList(ranges);
        java.util.Collections.reverse(reversed);

        // Ranges are read in the list's order, reversed here, so the event comes before the time
        // zone. The prefix and suffix appear once around the whole output, not around each range.
        try (RangeInputStream in = new RangeInputStream(reversed, new RandomAccessFile(file, "r")))
        {
            in.setPrefix("<".getBytes());
            in.setSuffix(">".getBytes());
            byte[] buffer = new byte[ics.length()];
            int n = 0;
            // One single-byte read, then reads of at most 7 bytes, make calls that cross range
            // boundaries. The buffer is as long as the whole file, which is more than the output
            // needs.
            buffer[n++] = (byte) in.read();
            for (int r; (r = in.read(buffer, n, Math.min(7, buffer.length - n))) > 0;)
            {
                n += r;
            }
            assertEquals("<" + event("x", "SUMMARY:s") + TZ + ">", new String(buffer, 0, n, StandardCharsets.UTF_8));
            // After the suffix, the stream reports the end of data.
            assertEquals(-1, in.read());
        }
        file.delete();
    }
}
