/*
 * Serves an iCalendar feed from an HttpServer on a free loopback port and runs WebCalFeed through
 * the sync adapter's steps: check the server, load the calendar resource, index the feed. The
 * handler reads the etag and body fields, so a test changes the feed between fetches just by
 * assigning them. It also logs each request's method and If-None-Match value in requests. Indexed
 * events are addressed as the feed URL plus '#' and their UID, and the tests compare per-event
 * ETags across fetches.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;


/**
 * {@link WebCalFeed} against a feed served on loopback: subscribing indexes the events, a fetch with the same ETag downloads nothing, a changed feed
 * changes the ETag of the changed event only and drops the removed one.
 */
@RunWith(HttpClientTestRunner.class)
public class WebCalFeedTest
{
	/**
	 * Only this block contains 'TZID:Europe/Berlin' with a colon, as the events write
	 * 'TZID=Europe/Berlin:', so testSubscribe uses that text to see the timezone carried into a
	 * single downloaded event.
	 */
	private static final String TZ = "BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\nBEGIN:STANDARD\r\nDTSTART:19701025T030000\r\nTZOFFSETFROM:+0200\r\n"
		+ "TZOFFSETTO:+0100\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n";

	private HttpServer server;
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Set by the test thread and read by the server's handler thread, hence volatile; requests is
	 * locked on itself for the same reason.
	 */
	private volatile String etag;
	private volatile String body;
	private String url;
	private Context context;


	private static String event(String uid, String summary, String stamp)
	{
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:" + stamp + "\r\nDTSTART;TZID=Europe/Berlin:20260105T100000\r\n"
			+ "DTEND;TZID=Europe/Berlin:20260105T110000\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\n";
	}


	private static String feed(String... events)
	{
		// testSubscribe expects X-WR-CALNAME as the display name and #3366cc back as 0xff3366cc,
		// the same color with the alpha byte set.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Team days\r\nX-APPLE-CALENDAR-COLOR:#3366cc\r\n" + TZ
			+ String.join("", events) + "END:VCALENDAR\r\n";
	}


	@Before
	public void setUp() throws Exception
	{
		ICalendarSupport.init(RuntimeEnvironment.getApplication());
		context = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feeds/team.ics", exchange -> {
			String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
			synchronized (requests)
			{
				requests.add(exchange.getRequestMethod() + (ifNoneMatch == null ? "" : " " + ifNoneMatch));
			}
			exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
			exchange.getResponseHeaders().set("ETag", etag);
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			// A matching If-None-Match gets 304 for GET and HEAD alike; otherwise HEAD gets 200
			// without a body (length -1) and GET gets the full body. With etag "v2", a GET
			// carrying "v1" gets 200 and the body.
			if (etag.equals(ifNoneMatch))
			{
				exchange.sendResponseHeaders(304, -1);
			}
			else if ("HEAD".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(200, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(data);
				}
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/team.ics";
	}


	@After
	public void tearDown()
	{
		server.stop(0);
	}


	/**
	 * One fetch as the sync adapter runs it: check the server, load the resource, index the feed.
	 */
	private WebCalFeed fetch() throws Exception
	{
		WebCalFeed feed = new WebCalFeed(context, url);
		assertTrue(feed.checkServer());
		feed.loadCalendarResource();
		feed.sync(null, false, true);
		return feed;
	}


	/**
	 * Drains the iterator into a sorted set, so order plays no part in the comparisons.
	 */
	private static Set<String> urls(Iterator<?> iterator)
	{
		Set<String> result = new TreeSet<String>();
		while (iterator.hasNext())
		{
			result.add((String) iterator.next());
		}
		return result;
	}


	/**
	 * Lets the next fetch ask the server again instead of trusting the HEAD of less than a minute ago.
	 */
	private void forgetLastHead()
	{
		// The resource stored for this URL is reset and saved back, so the next WebCalFeed made
		// for it reads lastHead 0.
		WebCalResource resource = WebCalResource.getForUri(context, Uri.parse(url));
		resource.setLastHead(0);
		resource.save(context);
	}


	@Test
	public void testSubscribe() throws Exception
	{
		etag = "\"v1\"";
		body = feed(event("one@test", "Planning", "20260101T000000Z"), event("two@test", "Review", "20260101T000000Z"));

		WebCalFeed feed = fetch();

		AbstractCalendarResource resource = feed.loadCalendarResource();
		assertEquals("Team days", resource.getDisplayName());
		assertEquals(Integer.valueOf(0xff3366cc), resource.getColor());
		assertEquals(Set.of(url + "#one@test", url + "#two@test"), urls(feed.iterateMissing()));

		VCalendar event = feed.downloadCalendar(url + "#two@test");
		String text = event.toString();
		assertTrue(text, text.contains("SUMMARY:Review") && text.contains("TZID:Europe/Berlin"));
		assertFalse(text, text.contains("Planning"));
		assertEquals(feed.getEtagFor(url + "#two@test"), event.getEtag());
		assertNotEquals(feed.getEtagFor(url + "#one@test"), feed.getEtagFor(url + "#two@test"));
	}


	@Test
	public void testSameEtagDownloadsNothing() throws Exception
	{
		etag = "\"v1\"";
		body = feed(event("one@test", "Planning", "20260101T000000Z"));
		String before = fetch().getEtagFor(url + "#one@test");
		forgetLastHead();
		// Cleared after forgetLastHead, requests holds only the second fetch: a lone HEAD shows
		// the unchanged ETag ended it before any GET, and the index and ETag stay as they were.
		requests.clear();

		WebCalFeed again = fetch();

		assertEquals(List.of("HEAD"), requests);
		assertEquals(Set.of(url + "#one@test"), urls(again.iterateMissing()));
		assertEquals(before, again.getEtagFor(url + "#one@test"));
	}


	@Test
	public void testChangedAndRemovedEvents() throws Exception
	{
		etag = "\"v1\"";
		body = feed(event("one@test", "Planning", "20260101T000000Z"), event("two@test", "Review", "20260101T000000Z"),
			event("three@test", "Lunch", "20260101T000000Z"));
		WebCalFeed first = fetch();
		forgetLastHead();
		requests.clear();

		// one changed, two removed, three only stamped anew
		etag = "\"v2\"";
		body = feed(event("one@test", "Planning moved", "20260102T000000Z"), event("three@test", "Lunch", "20260102T000000Z"));
		WebCalFeed second = fetch();

		// The HEAD sees a new ETag, so a GET follows with the old one in If-None-Match; as the
		// server now has "v2", it answers with the full feed.
		assertEquals(List.of("HEAD", "GET \"v1\""), requests);
		assertEquals(Set.of(url + "#one@test", url + "#three@test"), urls(second.iterateMissing()));
		// one's ETag follows its new summary while three's stays despite a new DTSTAMP, so a new
		// stamp alone is expected to leave an event's ETag unchanged; two has left the index.
		assertNotEquals(first.getEtagFor(url + "#one@test"), second.getEtagFor(url + "#one@test"));
		assertEquals(first.getEtagFor(url + "#three@test"), second.getEtagFor(url + "#three@test"));
		assertTrue(second.downloadCalendar(url + "#one@test").toString().contains("SUMMARY:Planning moved"));
	}
}
