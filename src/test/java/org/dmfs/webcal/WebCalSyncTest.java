/*
 * Pushes a feed served on loopback through EntitySynchronizer into the registered calendar
 * provider, then reads the events table back directly. setUp creates one calendar whose URL is the
 * feed's with a webcal scheme. Each sync resets the stored HEAD time, indexes the feed and
 * synchronizes it with that calendar's events before committing. The one test syncs a first feed,
 * the same feed again and a changed feed, comparing sync ids, titles, ETags and row ids between
 * snapshots.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.calendar.EventsSource;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.data.VCalendarSource;
import org.dmfs.entitysync.EntitySynchronizer;
import org.dmfs.entitysync.SyncStrategy;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.calendar.CalendarProvider;
import com.sun.net.httpserver.HttpServer;

import external.android.provider.Events;


/**
 * A WebCal subscription synced into the calendar stand-in, through the sync engine as the calendar sync adapter joins it for a webcal calendar.
 * (Waits in pending/ with the calendar sync classes it needs: VCalendarSource and EventsSource come into the build with them.)
 */
@RunWith(HttpClientTestRunner.class)
public class WebCalSyncTest
{
	private HttpServer server;
	private volatile String etag;
	private volatile String body;
	private String url;
	private Context context;
	private CalendarStore store;
	private long calendarId;


	private static String event(String uid, String summary, String stamp)
	{
		// Times are given in UTC, so the feed needs no VTIMEZONE.
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:" + stamp + "\r\nDTSTART:20260105T100000Z\r\nDTEND:20260105T110000Z\r\nSUMMARY:" + summary
			+ "\r\nEND:VEVENT\r\n";
	}


	private static String feed(String... events)
	{
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Team days\r\n" + String.join("", events) + "END:VCALENDAR\r\n";
	}


	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		ICalendarSupport.init(context);
		CalendarProvider.register();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feeds/team.ics", exchange -> {
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/calendar");
			exchange.getResponseHeaders().set("ETag", etag);
			// full holds only for a GET whose If-None-Match differs from the current ETag, and
			// only then is a body sent. Otherwise a matching If-None-Match gives 304 and anything
			// else, such as a HEAD, gives 200, both with length -1.
			boolean full = "GET".equals(exchange.getRequestMethod()) && !etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
			exchange.sendResponseHeaders(full ? 200 : etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200,
				full ? data.length : -1);
			if (full)
			{
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(data);
				}
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/team.ics";
		store = new CalendarStore(context, "alice", "org.dmfs.caldav.account");
		store.insertCalendar("Team days", "webcal" + url.substring(4), 0xff3366cc, true);
		// Flushed first so that loadCalendars finds the new calendar as its first row.
		store.flushBatches();
		calendarId = store.loadCalendars()[0].rowId;
	}


	@After
	public void tearDown()
	{
		server.stop(0);
	}


	/**
	 * One sync of the subscription the way the calendar sync adapter runs it for a webcal calendar (read-only).
	 */
	private void sync() throws Exception
	{
		// lastHead is reset before each sync, so the feed asks the server every time instead of
		// relying on a recent HEAD.
		WebCalResource last = WebCalResource.getForUri(context, Uri.parse(url));
		last.setLastHead(0);
		last.save(context);
		WebCalFeed feed = new WebCalFeed(context, url);
		assertTrue(feed.checkServer());
		CalendarResourceHolder holder = new CalendarResourceHolder(feed.loadCalendarResource()).setLabel("alice");
		feed.sync(null, false, true);
		EntitySynchronizer synchronizer = new EntitySynchronizer(new VCalendarSource(feed), new EventsSource(store, calendarId, null, null), true, true,
			holder);
		assertTrue(synchronizer.sync(new SyncStrategy(1), 100));
		synchronizer.commit();
	}


	/**
	 * The events of the calendar: sync id to title, ETag and row id.
	 */
	private Map<String, String> events()
	{
		Map<String, String> result = new TreeMap<String, String>();
		// deleted=0 hides rows that are only flagged as deleted.
		Cursor cursor = context.getContentResolver().query(Events.eventsUri, new String[] { "_sync_id", "title", "sync_data1", "_id" }, "deleted=0", null, null);
		try
		{
			while (cursor.moveToNext())
			{
				// Each value is title, ETag and row id joined by single spaces. A title with a
				// space shifts the ETag one field right, which is why the ETag of 'Planning moved'
				// is read at index 2 and that of 'Planning' at index 1.
				result.put(cursor.getString(0), cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3));
			}
		}
		finally
		{
			cursor.close();
		}
		return result;
	}


	private static String syncIdOf(Map<String, String> events, String title)
	{
		for (Map.Entry<String, String> event : events.entrySet())
		{
			// Matches the title plus a space, so 'Planning' would also match 'Planning moved'; in
			// a TreeMap the first match in sync-id order wins.
			if (event.getValue().startsWith(title + " "))
			{
				return event.getKey();
			}
		}
		throw new AssertionError(title + " not in " + events);
	}


	@Test
	public void testSubscribeRefetchAndChange() throws Exception
	{
		etag = "\"v1\"";
		body = feed(event("one@test", "Planning", "20260101T000000Z"), event("two@test", "Review", "20260101T000000Z"),
			event("three@test", "Lunch", "20260101T000000Z"));
		sync();
		Map<String, String> subscribed = events();
		assertEquals(3, subscribed.size());
		String planning = syncIdOf(subscribed, "Planning");
		String review = syncIdOf(subscribed, "Review");
		String lunch = syncIdOf(subscribed, "Lunch");

		// the same ETag: nothing is written
		sync();
		// The snapshots carry ETags and row ids, so equality also means no event was replaced.
		assertEquals(subscribed, events());

		// one changed, two removed, three only stamped anew
		etag = "\"v2\"";
		body = feed(event("one@test", "Planning moved", "20260102T000000Z"), event("three@test", "Lunch", "20260102T000000Z"));
		sync();
		Map<String, String> changed = events();
		// Sync ids from the first snapshot still name the rows, so they have to stay the same
		// across syncs.
		assertEquals(new TreeSet<String>(List.of(planning, lunch)), changed.keySet());
		assertFalse(changed.containsKey(review));
		assertTrue(changed.get(planning), changed.get(planning).startsWith("Planning moved "));
		assertNotEquals(subscribed.get(planning).split(" ")[1], changed.get(planning).split(" ")[2]);
		// Lunch keeps its title, ETag and row id although its DTSTAMP changed.
		assertEquals(subscribed.get(lunch), changed.get(lunch));
	}
}
