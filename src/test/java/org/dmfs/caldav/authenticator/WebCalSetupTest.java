package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;


/**
 * The WebCal setup screen checks the feed through its own discovery thread (not the OAuth one) and offers the feed's calendar for selection.
 */
@RunWith(HttpClientTestRunner.class)
public class WebCalSetupTest
{
	private HttpServer server;


	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}


	@Test
	public void testDiscoveryOffersFeedCalendar() throws Exception
	{
		ICalendarSupport.init(RuntimeEnvironment.getApplication());
		final byte[] feed = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Team days\r\nBEGIN:VEVENT\r\nUID:1\r\n"
			+ "DTSTAMP:20260101T000000Z\r\nDTSTART:20260105T100000Z\r\nSUMMARY:Kick-off\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/team.ics", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
			exchange.getResponseHeaders().set("ETag", "\"1\"");
			if ("HEAD".equals(exchange.getRequestMethod()))
			{
				exchange.sendResponseHeaders(200, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, feed.length);
				exchange.getResponseBody().write(feed);
			}
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/team.ics";

		WebCalAuthenticatorActivity activity = Robolectric.buildActivity(WebCalAuthenticatorActivity.class,
			new Intent(Intent.ACTION_VIEW).putExtra("url", url)).setup().get();
		activity.startUrlCheck(url);
		activity.checkThread.join(20000);
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("org.dmfs.dialogtoolbox.activities.MultiselectActivity", next.getComponent().getClassName());
		assertEquals(1, next.getStringArrayListExtra("names").size());
	}
}
