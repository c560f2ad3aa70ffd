/*
 * Tests ExtendedEventDetailsActivity, the screen that lists an event's attachments taken from the
 * calendar provider's extended properties. The first test inserts an event with one
 * LinkedAttachment property holding JSON with a url, a filename and a size, then checks that row's
 * title and size text. The second puts an event with two ATTACH lines on a Radicale server and
 * syncs it down with SyncAdapter. It then opens the screen through the HANDLE_CUSTOM_EVENT intent,
 * checks both rows, checks that a click starts ACTION_VIEW on the link, edits the event locally,
 * syncs it up and reads the server's copy back. Both tests wait for the list through the
 * attachments helper.
 */
package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.android.calendar.CalendarProvider;

import external.android.provider.Events;
import external.android.provider.ExtendedProperties;


/**
 * The attachments screen of an event.
 */
@RunWith(HttpClientTestRunner.class)
public class ExtendedEventDetailsActivityTest
{
	@Test
	public void testListsAttachments() throws Exception
	{
		// Registers the calendar provider so that the inserts below reach it inside Robolectric.
		CalendarProvider.register();
		ContentValues event = new ContentValues();
		event.put("calendar_id", 1);
		event.put("title", "Meeting");
		Uri eventUri = RuntimeEnvironment.getApplication().getContentResolver().insert(Events.eventsUri, event);
		ContentValues attachment = new ContentValues();
		attachment.put("event_id", ContentUris.parseId(eventUri));
		attachment.put("name", "LinkedAttachment");
		// The value is JSON. Its filename becomes the row title, and its size, 2048 given as a
		// string, is expected to appear as "2.0 k/MB".
		attachment.put("value", "{\"url\":\"http://127.0.0.1/agenda.pdf\",\"filename\":\"agenda.pdf\",\"size\":\"2048\"}");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ExtendedProperties.extendedPropertiesUri, attachment);

		ListView list = attachments(new Intent(RuntimeEnvironment.getApplication(), ExtendedEventDetailsActivity.class).setData(eventUri));

		// Exactly one row is expected, matching the single LinkedAttachment property.
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("agenda.pdf", ((TextView) item.findViewById(android.R.id.title)).getText().toString());
		assertEquals("2.0 k/MB", ((TextView) item.findViewById(android.R.id.text2)).getText().toString());
	}


	/**
	 * Builds the activity and then polls up to 50 times, 100 ms apart (about 5 s), running the
	 * main looper each time, because the list fills after setup. It returns the list even if it is
	 * still empty, so the callers' count asserts report a timeout.
	 */
	private static ListView attachments(Intent intent) throws Exception
	{
		ExtendedEventDetailsActivity activity = Robolectric.buildActivity(ExtendedEventDetailsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; ++i)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return list;
	}


	/**
	 * An event with two attachments, synced down by the calendar sync adapter, lists both on the screen that the calendar app starts for it; a
	 * click opens a linked one, and a local edit goes up with both ATTACH lines.
	 */
	@Test
	public void testListsSyncedAttachments() throws Exception
	{
		Radicale radicale = new Radicale("alice:secret");
		// The finally block stops the server even when an assert or the sync fails.
		try
		{
			radicale.mkcalendar("/alice/events/", "alice", "secret", "Events", "VEVENT");
			// One ATTACH line carries FILENAME and FMTTYPE parameters and the other is a bare URL,
			// so both forms go through the sync and the list.
			radicale.request("PUT", "/alice/events/e1.ics", "alice", "secret", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
				+ "BEGIN:VEVENT\r\nUID:e1\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240110T100000Z\r\nDTEND:20240110T110000Z\r\nSUMMARY:Meeting\r\n"
				+ "ATTACH;FILENAME=agenda.pdf;FMTTYPE=application/pdf:http://127.0.0.1/files/agenda.pdf\r\nATTACH:http://127.0.0.1/files/notes.txt\r\n"
				+ "END:VEVENT\r\nEND:VCALENDAR\r\n", "text/calendar");
			Context context = RuntimeEnvironment.getApplication();
			CalendarProvider.register();
			Account account = new Account("alice", "org.dmfs.caldav.account");
			AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "secret", null).toString(), null);
			// "password:" is the auth method that AuthMethod.get is asked for below to build the
			// sync's auth handler.
			AccountManager.get(context).setUserData(account, "authtoken_type", "password:");
			CalendarStore store = new CalendarStore(context, "alice", account.type);
			// The calendar's sync id is the collection URL on the server, which tells the sync
			// adapter where to read and write.
			store.insertCalendar("Events", radicale.baseUrl + "/alice/events/", 0xff0000ff, true);
			store.flushBatches();
			// performAccountSync is called directly with empty extras and must report success.
			assertTrue(new SyncAdapter(context).performAccountSync(account, new android.os.Bundle(), "com.android.calendar", AuthMethod.get(context,
				"password:").createRequestForAccount(context, account).getAuthHandler(context)));

			Cursor event = context.getContentResolver().query(Events.eventsUri, new String[] { "_id", "customAppPackage", "customAppUri" }, null, null,
				null);
			assertTrue(event.moveToFirst());
			// The synced event must name this app in customAppPackage, since the screen is reached
			// through the custom-event intent built below.
			assertEquals(context.getPackageName(), event.getString(1));
			Uri eventUri = ContentUris.withAppendedId(Events.eventsUri, event.getLong(0));
			// Built the way a calendar app asks for a custom event: the event URI with the event
			// item MIME type, plus the stored customAppUri as an extra.
			Intent intent = new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").setDataAndType(eventUri, "vnd.android.cursor.item/event")
				.putExtra("customAppUri", event.getString(2));
			event.close();
			assertEquals(ExtendedEventDetailsActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
			// setClass fixes the component so that Robolectric can build the activity from this
			// intent.
			ListView list = attachments(intent.setClass(context, ExtendedEventDetailsActivity.class));
			assertEquals(2, list.getAdapter().getCount());
			View agenda = list.getAdapter().getView(0, null, list);
			assertEquals("agenda.pdf", ((TextView) agenda.findViewById(android.R.id.title)).getText().toString());
			// With no FILENAME parameter, the URL itself is expected as the title, and this row
			// comes second.
			assertEquals("http://127.0.0.1/files/notes.txt", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.title))
				.getText().toString());
			// Clicking the first row must start a view of its link, which is checked through the
			// application's next started activity.
			list.performItemClick(agenda, 0, list.getAdapter().getItemId(0));
			Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://127.0.0.1/files/agenda.pdf", opened.getDataString());

			// a local edit goes up with both attachments
			ContentValues values = new ContentValues();
			values.put("title", "Team meeting");
			context.getContentResolver().update(eventUri, values, null, null);
			assertTrue(new SyncAdapter(context).performAccountSync(account, new android.os.Bundle(), "com.android.calendar", AuthMethod.get(context,
				"password:").createRequestForAccount(context, account).getAuthHandler(context)));
			CalDavClient client = new CalDavClient(radicale.baseUrl + "/alice/");
			client.setCredentials("alice", "secret");
			// Removing each CRLF followed by a space unfolds long lines, so that a parameter or
			// URL split across lines can still be matched.
			String ics = client.downloadCalendar(radicale.baseUrl + "/alice/events/e1.ics").toString().replace("\r\n ", "");
			// The whole ics is the assert message, so a failure shows what the server holds.
			assertTrue(ics, ics.contains("SUMMARY:Team meeting") && ics.contains("FILENAME=agenda.pdf") && ics.contains(":http://127.0.0.1/files/notes.txt"));
		}
		finally
		{
			radicale.stop();
		}
	}
}
