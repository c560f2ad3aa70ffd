/*
 * Tests the WebCal subscription setup against a local JDK HttpServer that serves a one-event
 * iCalendar feed. The first test resolves a browsable webcal view intent to
 * WebCalAuthenticatorActivity, presses OK and waits on checkThread. It then runs the
 * MultiselectActivity the screen started and feeds that screen's result back, after which it
 * checks the account, the provider's calendar row and the saved WebCalResource. The second test
 * starts the screen through the create-account action and checks its hint text and its About
 * dialog. Only the first test sets the server field.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dmfs.caldav.lib.R;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.webcal.WebCalResource;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.android.calendar.CalendarProvider;
import com.sun.net.httpserver.HttpServer;


/**
 * Subscribing to a feed as a browser starts it: the webcal link opens the WebCal setup, which checks the feed, offers its calendar and creates the
 * account with the calendar named by the feed.
 */
@RunWith(HttpClientTestRunner.class)
public class WebCalSetupTest
{
	private HttpServer server;


	@After
	public void tearDown()
	{
		// The hint and About test creates no server, so the field is still null there.
		if (server != null)
		{
			server.stop(0);
		}
	}


	@Test
	public void testSubscribesToFeed() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		CalendarProvider.register();
		// the calendar sync adapter as the manifest declares it
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar",
			context.getString(R.string.account_type), true, true) });
		ICalendarSupport.init(context);
		// X-WR-CALNAME supplies the name that is later asserted for both the calendar row and the
		// saved resource.
		final byte[] feed = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Team days\r\nBEGIN:VEVENT\r\nUID:1\r\n"
			+ "DTSTAMP:20260101T000000Z\r\nDTSTART:20260105T100000Z\r\nSUMMARY:Kick-off\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which the webcal URL reads back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/team.ics", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
			exchange.getResponseHeaders().set("ETag", "\"1\"");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// A length of -1 tells HttpServer that no body follows, which fits a HEAD request. A
			// GET announces the exact feed length and then writes the bytes.
			exchange.sendResponseHeaders(200, head ? -1 : feed.length);
			if (!head)
			{
				exchange.getResponseBody().write(feed);
			}
			// Closing the exchange ends the response, so the client is not left waiting.
			exchange.close();
		});
		server.start();

		// the link as a browser hands it on
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("webcal://127.0.0.1:" + server.getAddress().getPort() + "/team.ics"))
			.addCategory(Intent.CATEGORY_BROWSABLE);
		String target = context.getPackageManager().resolveActivity(view, 0).activityInfo.name;
		// Checks that the manifest routes a browsable webcal link to the WebCal setup.
		assertEquals(WebCalAuthenticatorActivity.class.getName(), target);
		WebCalAuthenticatorActivity activity = Robolectric.buildActivity(WebCalAuthenticatorActivity.class, view.setClassName(context, target))
			.setup().get();
		activity.onOkClick(null);
		// onOkClick starts the feed check on checkThread. The join waits up to 20 seconds, and the
		// idle delivers the result, which starts the selection.
		activity.checkThread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();

		// the feed's calendar is offered and taken
		ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
		MultiselectActivity multiselect = Robolectric.buildActivity(MultiselectActivity.class, select.intent).setup().get();
		// Next is pressed without changing the selection, so the result handed back holds whatever
		// the screen offered preselected.
		multiselect.onNextClick(null);
		shadowOf(activity).receiveResult(select.intent, shadowOf(multiselect).getResultCode(), shadowOf(multiselect).getResultIntent());
		Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
		assertEquals(1, accounts.length);
		// no account name step: the keep password box is left unchecked
		assertEquals(context.getString(R.string.local_account_name), accounts[0].name);
		try (Cursor calendars = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
			new String[] { "calendar_displayName", "calendar_access_level" }, null, null, null))
		{
			assertEquals(1, calendars.getCount());
			calendars.moveToFirst();
			assertEquals("Team days", calendars.getString(0));
			// 200 is the read-only access level of CalendarContract.Calendars.
			assertEquals(200, calendars.getInt(1));
		}
		// The subscription is also stored as a WebCalResource for the account.
		List<?> saved = WebCalResource.listForAccount(context, accounts[0]);
		assertEquals(1, saved.size());
		assertEquals("Team days", ((WebCalResource) saved.get(0)).getDisplayName());
	}


	/**
	 * Started as the provider chooser starts it, the setup screen shows its hint as plain text and its About menu shows the app's about.html.
	 */
	@Test
	public void testShowsHintAndAbout()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The anonymous: data URI selects the WebCal setup among the handlers of the create
		// action.
		Intent create = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("anonymous:"));
		String target = context.getPackageManager().resolveActivity(create, 0).activityInfo.name;
		WebCalAuthenticatorActivity activity = Robolectric.buildActivity(WebCalAuthenticatorActivity.class, create.setClassName(context, target))
			.setup().get();
		// Raw <i> tags in the text would mean the hint was shown as source rather than styled
		// text.
		assertFalse(((TextView) activity.findViewById(R.id.hint)).getText().toString().contains("<i>"));

		// clickMenuItem returns true only when the activity handled the About item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(about.getText().toString().startsWith("DAV sync for Android"));
	}
}
