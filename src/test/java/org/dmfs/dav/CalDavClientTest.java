/*
 * Exercises CalDavClient against one Radicale server that is shared by the whole class. The server
 * holds an events calendar and a tasks calendar of one user. Other tests use small loopback
 * servers that answer only with redirects or with 503. Because the server lives for the whole
 * class, resources that a test puts there are seen by the tests that run after it. The sync test
 * reads only changes since tokens it takes itself.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.dav.exceptions.DavStatusException;
import org.dmfs.dav.exceptions.ReadOnlyException;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;


/**
 * {@link CalDavClient} against Radicale: discovery, sync-collection round trip and a wrong password.
 */
@RunWith(HttpClientTestRunner.class)
public class CalDavClientTest
{
	/**
	 * Static because startServer starts it once and stopServer stops it once for the whole class.
	 */
	private static Radicale radicale;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = new Radicale("alice:secret");
		radicale.mkcalendar("/alice/events/", "alice", "secret", "Events", "VEVENT");
		radicale.mkcalendar("/alice/tasks/", "alice", "secret", "Tasks", "VTODO");
	}


	@AfterClass
	public static void stopServer()
	{
		radicale.stop();
	}


	@Before
	public void setUp()
	{
		// Sets up iCalendar support with the Robolectric application before each test; calendar()
		// parses event text through it.
		ICalendarSupport.init(RuntimeEnvironment.getApplication());
	}


	private static CalDavClient client(String path, String password)
	{
		CalDavClient client = new CalDavClient(radicale.baseUrl + path);
		client.setCredentials("alice", password);
		return client;
	}


	/**
	 * Collects an iterator into a list of strings; the cast throws if an element is not a String.
	 */
	private static List<String> list(Iterator<?> iterator)
	{
		List<String> result = new ArrayList<String>();
		while (iterator.hasNext())
		{
			result.add((String) iterator.next());
		}
		return result;
	}


	@Test
	public void testCheckServer() throws Exception
	{
		assertTrue(client("/alice/events/", "secret").checkServer());
	}


	@Test
	public void testFindsCalendarsPrincipalAndAddresses() throws Exception
	{
		CalDavClient client = client("/", "secret");
		// Listing from the user's home path finds exactly the two calendars made in startServer.
		List calendars = client.getCalendars("/alice/");

		assertEquals(2, calendars.size());
		AbstractCalendarResource tasks = null;
		for (Object calendar : calendars)
		{
			if (((AbstractCalendarResource) calendar).getUri().getPath().equals("/alice/tasks/"))
			{
				tasks = (AbstractCalendarResource) calendar;
			}
		}
		assertNotNull(tasks);
		assertEquals("Tasks", tasks.getDisplayName());
		assertTrue(tasks.supportsComponent(CalendarComponent.VTODO));
		assertFalse(tasks.supportsComponent(CalendarComponent.VEVENT));
		// Principals are compared as full URLs, while calendar home sets are compared as paths.
		assertTrue(client.getPrincipals().contains(radicale.baseUrl + "/alice/"));
		assertTrue(client.getCalendarHomeSets().contains("/alice/"));

		AbstractCalendarResource loaded = client("/alice/tasks/", "secret").loadCalendarResource();
		assertEquals("Tasks", loaded.getDisplayName());
		assertTrue(loaded.isOnlyComponent(CalendarComponent.VTODO));
		// The loaded resource carries a sync token, which the sync test relies on.
		assertNotNull(loaded.getSyncToken());
	}


	@Test
	public void testFindsCalendarsThroughWellKnownRedirect() throws Exception
	{
		// no preferred URL: the well-known paths are tried, radicale redirects /.well-known/caldav/ to /
		assertEquals(2, client("/", "secret").getCalendars(null).size());
	}


	@Test
	public void testSyncRoundTrip() throws Exception
	{
		CalDavClient client = client("/alice/events/", "secret");
		// An empty token asks for a full listing; the token that comes back is the baseline for
		// the next sync.
		client.sync("", false, false);
		String token = client.getNewSyncToken();
		assertTrue(list(client.iterateDeleted()).isEmpty());

		String url = radicale.baseUrl + "/alice/events/e1.ics";
		// createEvent returns the stored name as first and the ETag as second.
		StringPair created = client.createEvent(new CalendarResourceHolder(client.loadCalendarResource()), "e1.ics", calendar("e1", "First"));
		assertEquals("e1.ics", created.first);
		radicale.request("PUT", "/alice/events/e2.ics", "alice", "secret", event("e2", "Second"), "text/calendar");
		client.sync(token, false, false);
		token = client.getNewSyncToken();
		// the handlers keep present items in the deleted URLs and removed items in the changed URLs
		assertEquals(2, list(client.iterateDeleted()).size());
		// Both listed URLs are fetched in one multiget, which leaves 2 entries in
		// prefetchedCalendars.
		client.multiget(list(client.iterateDeleted()));
		assertEquals(2, client.prefetchedCalendars.size());
		String etag = client.getEtagFor(url);
		// the ETag of the upload is the one the sync lists
		assertEquals(created.second, etag);
		// The regex keeps only the SUMMARY value of the downloaded text.
		assertEquals("First", client.downloadCalendar(url).toString().replaceAll("(?s).*SUMMARY:([^\r\n]*).*", "$1"));

		// A put with the current ETag returns non-null; after it, that ETag is stale.
		assertNotNull(client.putCalendar(url, etag, calendar("e1", "Changed")));
		// a stale ETag is refused
		assertNull(client.putCalendar(url, etag, calendar("e1", "Lost")));
		client.sync(token, false, false);
		token = client.getNewSyncToken();
		// Since the last token only the first event changed, and its new ETag differs from the one
		// before the put.
		assertEquals(List.of(url), list(client.iterateDeleted()));
		assertFalse(etag.equals(client.getEtagFor(url)));

		client.deleteResource(url);
		client.sync(token, false, false);
		// After the delete, the URL is listed by iterateChanged and nothing is listed by
		// iterateDeleted.
		assertEquals(List.of(url), list(client.iterateChanged()));
		assertTrue(list(client.iterateDeleted()).isEmpty());
	}


	@Test
	public void testReadOnlyClientReadsButDoesNotWrite() throws Exception
	{
		radicale.request("PUT", "/alice/events/ro.ics", "alice", "secret", event("ro", "Read only"), "text/calendar");
		CalDavClient client = client("/alice/events/", "secret");
		client.setReadOnly();

		assertTrue(new String(client.getContent("ro.ics"), "UTF-8").contains("SUMMARY:Read only"));
		try
		{
			client.deleteResource("ro.ics");
			fail("a read-only client deleted a resource");
		}
		catch (ReadOnlyException e)
		{
			// expected
		}
		// Removed directly on the server so the shared calendar does not keep the event for the
		// tests that follow.
		radicale.request("DELETE", "/alice/events/ro.ics", "alice", "secret", null, null);
	}


	@Test
	public void testRedirectAfterTooManyRedirects() throws Exception
	{
		// /loop redirects to /loop/loop and so on without end, /once redirects to /ok
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path other than /ok and /once redirects to /loop plus itself, so /loop goes to
		// /loop/loop, then /loop/loop/loop, and so on.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/ok"))
			{
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("ok".getBytes("UTF-8"));
			}
			else
			{
				exchange.getResponseHeaders().add("Location", path.equals("/once") ? "/ok" : "/loop" + path);
				// A 302 with length -1 sends no body.
				exchange.sendResponseHeaders(302, -1);
			}
			exchange.close();
		});
		server.start();
		try
		{
			CalDavClient client = new CalDavClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			try
			{
				// The endless chain must end in a ClientProtocolException instead of looping.
				client.getContent("loop");
				fail("endless redirects followed");
			}
			catch (ClientProtocolException e)
			{
				// expected
			}
			// a later request follows its redirect again
			assertEquals("ok", new String(client.getContent("once"), "UTF-8"));
		}
		finally
		{
			server.stop(0);
		}
	}


	@Test
	public void testServerErrorIsTriedFiveTimes() throws Exception
	{
		// A one-element array so the handler lambda can count requests; the count is read only
		// after the server stops.
		final int[] requests = new int[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests[0]++;
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// A sync with a null token against a server that answers 503 to every request.
			new CalDavClient("http://127.0.0.1:" + server.getAddress().getPort() + "/cal/").sync(null, false, false);
			fail("no DavStatusException");
		}
		catch (DavStatusException e)
		{
			assertEquals(503, e.statusCode);
		}
		finally
		{
			server.stop(0);
		}
		// Exactly five requests reach the server for one sync call before the status exception.
		assertEquals(5, requests[0]);
	}


	@Test
	public void testWrongPassword() throws Exception
	{
		try
		{
			// A wrong password must end in an UnauthorizedException that carries the 401.
			client("/alice/events/", "wrong").sync("", false, false);
			fail("no UnauthorizedException");
		}
		catch (UnauthorizedException e)
		{
			assertEquals(401, e.statusCode);
		}
	}


	private static VCalendar calendar(String uid, String summary) throws Exception
	{
		// Parses the event text into a VCalendar through the MIME directory parser and
		// EntityFactory.
		return (VCalendar) EntityFactory.readEntity(new MimeDirParser(new ByteArrayInputStream(event(uid, summary).getBytes("UTF-8")), "UTF-8", 0), 0);
	}


	static String event(String uid, String summary)
	{
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "@test\r\nDTSTAMP:20260101T000000Z\r\n"
			+ "DTSTART:20260101T100000Z\r\nDTEND:20260101T110000Z\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}
}
