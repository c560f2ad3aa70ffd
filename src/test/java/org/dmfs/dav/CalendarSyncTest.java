/*
 * Tests two-way sync of events and tasks between a Radicale server and the calendar and task
 * providers registered in Robolectric. Each test gets a new server with an events collection and a
 * tasks collection. Most tests drive the engine by hand: the private sync methods list a
 * collection with CalDavClient, then hand it and a local EntitySource to an EntitySynchronizer
 * with a conflict strategy and an item limit, and commit. Other tests call the calendar or task
 * sync adapter with an account and the password auth handler. Results are read from provider
 * columns through column() and from the server through summaryOnServer.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.calendar.CalendarResourceHolder;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.calendar.EventsSource;
import org.dmfs.data.VCalendarSource;
import org.dmfs.entitysync.EntitySynchronizer;
import org.dmfs.entitysync.SyncStrategy;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.provider.tasks.TaskProvider;
import org.dmfs.sync.EntitySource;
import org.dmfs.tasks.TaskEntitySource;
import org.dmfs.tasks.TaskEventWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.android.calendar.CalendarProvider;

import external.android.provider.Events;
import external.android.provider.Reminders;
import external.android.provider.Attendees;
import external.android.provider.Tasks;


/**
 * One calendar and one task list synced both ways between Radicale and the calendar and tasks providers (their stand-ins), through the sync engine as
 * the sync adapters join it.
 */
@RunWith(HttpClientTestRunner.class)
public class CalendarSyncTest
{
	/**
	 * Account type under which the stores and the test account are created.
	 */
	private final static String TYPE = "org.dmfs.caldav.account";

	private Radicale radicale;
	/**
	 * Resolver of the Robolectric application, taken in setUp after both providers are registered.
	 */
	private ContentResolver resolver;


	@Before
	public void setUp() throws Exception
	{
		radicale = new Radicale("alice:secret");
		radicale.mkcalendar("/alice/events/", "alice", "secret", "Events", "VEVENT");
		radicale.mkcalendar("/alice/tasks/", "alice", "secret", "Tasks", "VTODO");
		ICalendarSupport.init(RuntimeEnvironment.getApplication());
		CalendarProvider.register();
		TaskProvider.register();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}


	@After
	public void tearDown()
	{
		radicale.stop();
	}


	/**
	 * Run one sync the way the sync adapters do: list the collection, then let the engine compare and commit.
	 */
	private void sync(String path, EntitySource local, boolean todos) throws Exception
	{
		// Defaults to a writable sync under strategy 1, with the limit and the finish check of the
		// overloads below.
		sync(path, local, todos, false, 1);
	}


	private void sync(String path, EntitySource local, boolean todos, boolean readOnly, int strategy) throws Exception
	{
		// Asserts the sync finished within a limit of 100, far above the few items each test puts
		// on the server.
		assertTrue(sync(path, local, todos, readOnly, strategy, 100));
	}


	private boolean sync(String path, EntitySource local, boolean todos, boolean readOnly, int strategy, int max) throws Exception
	{
		CalDavClient client = new CalDavClient(radicale.baseUrl + path);
		client.setCredentials("alice", "secret");
		// A null token lists the whole collection on every call, rather than only the changes
		// since a token.
		client.sync(null, todos, false);
		// The remote side wraps the client and the local side is the given source; readOnly is
		// passed to the engine, and the read-only test checks that nothing goes up.
		EntitySynchronizer synchronizer = new EntitySynchronizer(new VCalendarSource(client), local, readOnly, false, new CalendarResourceHolder(
			client.loadCalendarResource()).setLabel("alice"));
		// False means the limit cut the run short; commit still runs so the work done is kept,
		// which aSyncStopsAtItsLimitAndTheNextOneGoesOn relies on.
		boolean done = synchronizer.sync(new SyncStrategy(strategy), max);
		synchronizer.commit();
		return done;
	}


	/**
	 * Add alice's account with the given password, as a setup stores it.
	 */
	private static android.accounts.Account account(String password)
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		android.accounts.Account account = new android.accounts.Account("alice", TYPE);
		// The password is stored as the serialized credentials secret, and authtoken_type selects
		// the password auth method that auth() asks for.
		android.accounts.AccountManager.get(context).addAccountExplicitly(account, new org.dmfs.android.authenticator.secrets.UserCredentialsSecret(
			context, "alice", password, null).toString(), null);
		android.accounts.AccountManager.get(context).setUserData(account, "authtoken_type", "password:");
		return account;
	}


	/**
	 * The auth handler that the sync service hands to the sync adapters for the account.
	 */
	private static org.dmfs.android.authenticator.auth.AuthHandler auth(android.accounts.Account account) throws Exception
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		return org.dmfs.android.authenticator.AuthMethod.get(context, "password:").createRequestForAccount(context, account).getAuthHandler(context);
	}


	private List<String> column(Uri uri, String column, String selection)
	{
		List<String> result = new ArrayList<String>();
		// Sorted by the queried column itself, so the List.of checks compare values in sorted
		// order, not in insertion order.
		Cursor cursor = resolver.query(uri, new String[] { column }, selection, null, column);
		try
		{
			while (cursor.moveToNext())
			{
				result.add(cursor.getString(0));
			}
		}
		finally
		{
			cursor.close();
		}
		return result;
	}


	private String summaryOnServer(String path) throws Exception
	{
		// The client is based at the user's home, downloadCalendar takes the full URL, and the
		// regex keeps only the SUMMARY value.
		CalDavClient client = new CalDavClient(radicale.baseUrl + "/alice/");
		client.setCredentials("alice", "secret");
		return client.downloadCalendar(radicale.baseUrl + path).toString().replaceAll("(?s).*SUMMARY:([^\r\n]*).*", "$1");
	}


	private static String event(String uid, String summary)
	{
		// An event with two attendees and a display alarm 15 minutes before its start, which the
		// first test expects as a 15-minute reminder.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\n"
			+ "DTSTART:20240110T100000Z\r\nDTEND:20240110T110000Z\r\nSUMMARY:" + summary + "\r\n"
			+ "ATTENDEE;CN=Bob;PARTSTAT=ACCEPTED:mailto:bob@example.com\r\nATTENDEE;CN=Carol:mailto:carol@example.com\r\n"
			+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	@Test
	public void calendarSyncsBothWays() throws Exception
	{
		CalendarStore store = new CalendarStore(RuntimeEnvironment.getApplication(), "alice", TYPE);
		// One synced calendar whose sync id is the collection URL; flushBatches writes it so that
		// loadCalendars can return its row id.
		store.insertCalendar("Events", radicale.baseUrl + "/alice/events/", 0xff0000ff, true);
		store.flushBatches();
		long calendarId = store.loadCalendars()[0].rowId;

		// an event on the server comes with its reminder and attendees
		radicale.request("PUT", "/alice/events/e1.ics", "alice", "secret", event("e1", "Meeting"), "text/calendar");
		// The local source is limited to this calendar's row id.
		sync("/alice/events/", new EventsSource(store, calendarId, null, null), false);
		assertEquals(List.of("Meeting"), column(Events.eventsUri, "title", "deleted=0"));
		// Row id of the downloaded event, used to find its reminder and attendee rows and later to
		// delete it.
		long e1 = Long.parseLong(column(Events.eventsUri, "_id", "title='Meeting'").get(0));
		assertEquals(List.of("15"), column(Reminders.remindersUri, "minutes", "event_id=" + e1));
		// Attendees come back in email order because of the sort in column().
		assertEquals(List.of("bob@example.com", "carol@example.com"), column(Attendees.attendeesUri, "attendeeEmail", "event_id=" + e1));

		// a new local event is uploaded
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", "Lunch");
		values.put("dtstart", 1704888000000L);
		values.put("dtend", 1704891600000L);
		values.put("eventTimezone", "UTC");
		long lunch = ContentUris.parseId(resolver.insert(Events.eventsUri, values));
		sync("/alice/events/", new EventsSource(store, calendarId, null, null), false);
		// Once uploaded, the new event has exactly one sync id.
		List<String> syncIds = column(Events.eventsUri, "_sync_id", "title='Lunch'");
		assertEquals(1, syncIds.size());
		// _sync_id holds the resource URL in URL-safe Base64 without line wraps; decoding it gives
		// the URL on the server.
		String lunchUrl = new String(android.util.Base64.decode(syncIds.get(0), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP));
		assertEquals("Lunch", summaryOnServer(Uri.parse(lunchUrl).getPath()));
		// Both rows, the downloaded event and the uploaded one, are clean after the sync.
		assertEquals(List.of("0", "0"), column(Events.eventsUri, "dirty", null));

		// a locally deleted event is deleted on the server
		resolver.delete(ContentUris.withAppendedId(Events.eventsUri, e1), null, null);
		sync("/alice/events/", new EventsSource(store, calendarId, null, null), false);
		// A 404 from the server shows that the local deletion went up.
		assertEquals(404, radicale.request("GET", "/alice/events/e1.ics", "alice", "secret", null, null));
		// This query has no deleted filter, so the deleted row is gone from the provider and not
		// just marked.
		assertEquals(List.of("Lunch"), column(Events.eventsUri, "title", null));

		// changed on both sides: the server wins under strategy 1
		values = new ContentValues();
		values.put("title", "Lunch at noon");
		resolver.update(ContentUris.withAppendedId(Events.eventsUri, lunch), values, null, null);
		// Replaces the server copy at the same path; the regex cuts the file name without .ics out
		// of the URL and uses it as the UID, so one item has changed on both sides.
		radicale.request("PUT", Uri.parse(lunchUrl).getPath(), "alice", "secret", event(lunchUrl.replaceAll(".*/(.*)\\.ics", "$1"), "Team lunch"),
			"text/calendar");
		sync("/alice/events/", new EventsSource(store, calendarId, null, null), false);
		// Both sides end with the server's title.
		assertEquals(List.of("Team lunch"), column(Events.eventsUri, "title", "deleted=0"));
		assertEquals("Team lunch", summaryOnServer(Uri.parse(lunchUrl).getPath()));
	}


	/**
	 * The calendar sync adapter, started behind the licence checks: an event on the server comes into the chosen calendar of the account.
	 */
	@Test
	public void calendarSyncThroughSyncAdapter() throws Exception
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Account with the right password; auth() builds its handler.
		android.accounts.Account account = account("secret");
		CalendarStore store = new CalendarStore(context, "alice", TYPE);
		store.insertCalendar("Events", radicale.baseUrl + "/alice/events/", 0xff0000ff, true);
		store.flushBatches();
		radicale.request("PUT", "/alice/events/e1.ics", "alice", "secret", event("e1", "Meeting"), "text/calendar");

		// performAccountSync must return true, and the server's event must appear in the account's
		// calendar.
		assertTrue(new org.dmfs.caldav.syncadapter.SyncAdapter(context).performAccountSync(account, new android.os.Bundle(), "com.android.calendar",
			auth(account)));
		assertEquals(List.of("Meeting"), column(Events.eventsUri, "title", "deleted=0"));

		// a local event goes up with the next sync
		ContentValues values = new ContentValues();
		values.put("calendar_id", store.loadCalendars()[0].rowId);
		values.put("title", "Lunch");
		values.put("dtstart", 1704888000000L);
		values.put("dtend", 1704891600000L);
		values.put("eventTimezone", "UTC");
		resolver.insert(Events.eventsUri, values);
		assertTrue(new org.dmfs.caldav.syncadapter.SyncAdapter(context).performAccountSync(account, new android.os.Bundle(), "com.android.calendar",
			auth(account)));
		// After the adapter's second run both rows are clean, so the local event went up.
		assertEquals(List.of("0", "0"), column(Events.eventsUri, "dirty", null));
	}


	/**
	 * A sync that the server refuses ends in the exception that BaseSyncAdapter's password prompt catches (not in a success), and a calendar that is gone
	 * from the server stops syncing while the others go on.
	 */
	@Test
	public void refusedSyncReachesThePromptAndRemovedCalendarStopsSyncing() throws Exception
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
		// The wrong password is stored first, so the first adapter run must throw.
		android.accounts.Account account = account("wrong");
		CalendarStore store = new CalendarStore(context, "alice", TYPE);
		store.insertCalendar("Events", radicale.baseUrl + "/alice/events/", 0xff0000ff, true);
		// A second calendar pointing to a collection that was never made on Radicale.
		store.insertCalendar("Gone", radicale.baseUrl + "/alice/gone/", 0xff00ff00, true);
		store.flushBatches();
		try
		{
			new org.dmfs.caldav.syncadapter.SyncAdapter(context).performAccountSync(account, new android.os.Bundle(), "com.android.calendar",
				auth(account));
			fail("refused sync taken as success");
		}
		catch (org.dmfs.dav.exceptions.DavStatusException e)
		{
			assertEquals(401, e.statusCode);
		}

		// Once the right password is stored, the same run succeeds even though one calendar is
		// missing.
		accountManager.setPassword(account, new org.dmfs.android.authenticator.secrets.UserCredentialsSecret(context, "alice", "secret", null).toString());
		assertTrue(new org.dmfs.caldav.syncadapter.SyncAdapter(context).performAccountSync(account, new android.os.Bundle(), "com.android.calendar",
			auth(account)));
		// Only the missing calendar ends with sync_events = 0; calendars are identified by their
		// _sync_id, the collection URL.
		assertEquals(List.of(radicale.baseUrl + "/alice/gone/"), column(external.android.provider.Calendars.calendarsUri, "_sync_id", "sync_events=0"));
	}


	/**
	 * A local event in Europe/Berlin goes up with a VTIMEZONE that gives the zone's summer time rule beside its standard one, so a summer event is
	 * placed right by a client that reads the VTIMEZONE.
	 */
	@Test
	public void eventGoesUpWithTheRulesOfItsTimeZone() throws Exception
	{
		CalendarStore store = new CalendarStore(RuntimeEnvironment.getApplication(), "alice", TYPE);
		store.insertCalendar("Events", radicale.baseUrl + "/alice/events/", 0xff0000ff, true);
		store.flushBatches();
		long calendarId = store.loadCalendars()[0].rowId;
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", "Summer");
		// 2024-07-10 08:00 UTC, 10:00 in Berlin
		values.put("dtstart", 1720598400000L);
		values.put("dtend", 1720602000000L);
		// The event is stored in a named zone rather than in UTC, which makes the upload carry a
		// VTIMEZONE.
		values.put("eventTimezone", "Europe/Berlin");
		resolver.insert(Events.eventsUri, values);
		sync("/alice/events/", new EventsSource(store, calendarId, null, null), false);

		// Only one event exists, so the first _sync_id is this event's.
		String url = new String(android.util.Base64.decode(column(Events.eventsUri, "_sync_id", null).get(0), android.util.Base64.URL_SAFE
			| android.util.Base64.NO_WRAP));
		CalDavClient client = new CalDavClient(radicale.baseUrl + "/alice/");
		client.setCredentials("alice", "secret");
		String ics = client.downloadCalendar(url).toString().replace("\r\n", "\n");
		// The start is written as local time with a TZID: 08:00 UTC plus the +0200 summer offset
		// gives 10:00.
		assertTrue(ics, ics.contains("DTSTART;TZID=Europe/Berlin:20240710T100000\n"));
		// The daylight rule starts on the last Sunday of March (BYDAY=-1SU) and moves the offset
		// from +0100 to +0200.
		assertTrue(ics, ics.contains("BEGIN:DAYLIGHT\nDTSTART:19700329T020000\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\nTZOFFSETFROM:+0100\n"
			+ "TZOFFSETTO:+0200\nEND:DAYLIGHT\n"));
		// The standard rule is the reverse, on the last Sunday of October, from +0200 back to
		// +0100.
		assertTrue(ics, ics.contains("BEGIN:STANDARD\nDTSTART:19701025T030000\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\nTZOFFSETFROM:+0200\n"
			+ "TZOFFSETTO:+0100\nEND:STANDARD\n"));
	}


	private static String todo(String uid, String summary)
	{
		// A VTODO with a DUE line; tests splice extra lines in front of SUMMARY or DUE with
		// replace.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:"
			+ summary + "\r\nDUE:20240110T100000Z\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";
	}


	@Test
	public void taskListSyncsBothWays() throws Exception
	{
		TaskEventWriter writer = new TaskEventWriter(RuntimeEnvironment.getApplication(), "alice", TYPE);
		writer.insertTaskList("Tasks", radicale.baseUrl + "/alice/tasks/", 0xff00ff00, true);
		// commit writes the list so that getTaskLists can return its id.
		writer.commit();
		long listId = writer.getTaskLists()[0].id;

		// a task on the server appears in the list
		radicale.request("PUT", "/alice/tasks/t1.ics", "alice", "secret", todo("t1", "Buy milk"), "text/calendar");
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true);
		assertEquals(List.of("Buy milk"), column(Tasks.tasksUri, "title", "_deleted=0"));
		long t1 = Long.parseLong(column(Tasks.tasksUri, "_id", "title='Buy milk'").get(0));

		// a new local task is uploaded
		ContentValues values = new ContentValues();
		values.put("list_id", listId);
		values.put("title", "Call Bob");
		long call = ContentUris.parseId(resolver.insert(Tasks.tasksUri, values));
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true);
		// Unlike an event's sync id, the task's _sync_id is used as a plain URL, with no Base64
		// step.
		String callUrl = column(Tasks.tasksUri, "_sync_id", "title='Call Bob'").get(0);
		assertNotNull(callUrl);
		assertEquals("Call Bob", summaryOnServer(Uri.parse(callUrl).getPath()));

		// a locally deleted task is deleted on the server
		resolver.delete(ContentUris.withAppendedId(Tasks.tasksUri, t1), null, null);
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true);
		assertEquals(404, radicale.request("GET", "/alice/tasks/t1.ics", "alice", "secret", null, null));
		assertEquals(List.of("Call Bob"), column(Tasks.tasksUri, "title", null));

		// changed on both sides: the server wins under strategy 1
		values = new ContentValues();
		values.put("title", "Call Bob today");
		resolver.update(ContentUris.withAppendedId(Tasks.tasksUri, call), values, null, null);
		radicale.request("PUT", Uri.parse(callUrl).getPath(), "alice", "secret", todo(callUrl.replaceAll(".*/(.*)\\.ics", "$1"), "Call Bob and Carol"),
			"text/calendar");
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true);
		assertEquals(List.of("Call Bob and Carol"), column(Tasks.tasksUri, "title", "_deleted=0"));
		// After the sync the list itself is no longer marked dirty.
		assertFalse(writer.getTaskLists()[0].dirty);
	}


	/**
	 * A task whose PERCENT-COMPLETE is not a number keeps the values that follow it.
	 */
	@Test
	public void taskWithNonNumericPercentKeepsItsTitle() throws Exception
	{
		TaskEventWriter writer = new TaskEventWriter(RuntimeEnvironment.getApplication(), "alice", TYPE);
		writer.insertTaskList("Tasks", radicale.baseUrl + "/alice/tasks/", 0xff00ff00, true);
		writer.commit();
		// PERCENT-COMPLETE:half is put in front of SUMMARY, so the title is parsed after the bad
		// value.
		radicale.request("PUT", "/alice/tasks/t1.ics", "alice", "secret", todo("t1", "Buy milk").replace("SUMMARY:", "PERCENT-COMPLETE:half\r\nSUMMARY:"),
			"text/calendar");
		sync("/alice/tasks/", new TaskEntitySource(writer, writer.getTaskLists()[0].id), true);
		assertEquals(List.of("Buy milk"), column(Tasks.tasksUri, "title", "_deleted=0"));
	}


	/**
	 * The task sync adapter, started behind the licence checks: a task that the server changed after a sync is stored once, with the server's values.
	 */
	@Test
	public void taskChangedOnServerIsStoredOnce() throws Exception
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		android.accounts.Account account = account("secret");
		TaskEventWriter writer = new TaskEventWriter(context, "alice", TYPE);
		writer.insertTaskList("Tasks", radicale.baseUrl + "/alice/tasks/", 0xff00ff00, true);
		writer.commit();
		// Four tasks, so the changed one sits among unchanged ones.
		for (int i = 1; i <= 4; ++i)
		{
			radicale.request("PUT", "/alice/tasks/t" + i + ".ics", "alice", "secret", todo("t" + i, "Task " + i), "text/calendar");
		}
		org.dmfs.caldav.syncadapter.TaskSyncAdapter adapter = new org.dmfs.caldav.syncadapter.TaskSyncAdapter(context);
		assertTrue(adapter.performAccountSync(account, new android.os.Bundle(), TaskProvider.AUTHORITY, auth(account)));
		assertEquals(List.of("Task 1", "Task 2", "Task 3", "Task 4"), column(Tasks.tasksUri, "title", null));

		// The change to the second task also adds SEQUENCE:1.
		radicale.request("PUT", "/alice/tasks/t2.ics", "alice", "secret", todo("t2", "Task 2 changed").replace("DUE:", "SEQUENCE:1\r\nDUE:"),
			"text/calendar");
		assertTrue(adapter.performAccountSync(account, new android.os.Bundle(), TaskProvider.AUTHORITY, auth(account)));
		// Still four titles, not five: the change replaced the stored row instead of adding a
		// second one.
		assertEquals(List.of("Task 1", "Task 2 changed", "Task 3", "Task 4"), column(Tasks.tasksUri, "title", null));
	}


	@Test
	public void clientWinsUnderStrategyTwoAndReadOnlyUploadsNothing() throws Exception
	{
		TaskEventWriter writer = new TaskEventWriter(RuntimeEnvironment.getApplication(), "alice", TYPE);
		writer.insertTaskList("Tasks", radicale.baseUrl + "/alice/tasks/", 0xff00ff00, true);
		writer.commit();
		long listId = writer.getTaskLists()[0].id;
		radicale.request("PUT", "/alice/tasks/t1.ics", "alice", "secret", todo("t1", "Buy milk"), "text/calendar");
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true);
		long t1 = Long.parseLong(column(Tasks.tasksUri, "_id", "title='Buy milk'").get(0));

		// changed on both sides: the client wins under strategy 2
		ContentValues values = new ContentValues();
		values.put("title", "Buy oat milk");
		resolver.update(ContentUris.withAppendedId(Tasks.tasksUri, t1), values, null, null);
		radicale.request("PUT", "/alice/tasks/t1.ics", "alice", "secret", todo("t1", "Buy soy milk"), "text/calendar");
		// Strategy 2 on a writable sync: the local title goes up and overwrites the server's.
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true, false, 2);
		assertEquals("Buy oat milk", summaryOnServer("/alice/tasks/t1.ics"));
		// Provider and server agree on the client's title.
		assertEquals(List.of("Buy oat milk"), column(Tasks.tasksUri, "title", null));

		// a read only sync uploads no local task and replaces a local change by the server's version
		values = new ContentValues();
		values.put("title", "Buy rice milk");
		resolver.update(ContentUris.withAppendedId(Tasks.tasksUri, t1), values, null, null);
		values = new ContentValues();
		values.put("list_id", listId);
		values.put("title", "Local only");
		resolver.insert(Tasks.tasksUri, values);
		// A read-only sync under strategy 1 after a local change to the first task and a new
		// local-only task.
		sync("/alice/tasks/", new TaskEntitySource(writer, listId), true, true, 1);
		// The server still has the title set by the strategy-2 sync, so neither local change went
		// up.
		assertEquals("Buy oat milk", summaryOnServer("/alice/tasks/t1.ics"));
		// The changed title falls back to the server's, and the local-only task stays in the
		// provider.
		assertEquals(List.of("Buy oat milk", "Local only"), column(Tasks.tasksUri, "title", "_deleted=0"));
	}


	@Test
	public void aSyncStopsAtItsLimitAndTheNextOneGoesOn() throws Exception
	{
		TaskEventWriter writer = new TaskEventWriter(RuntimeEnvironment.getApplication(), "alice", TYPE);
		writer.insertTaskList("Tasks", radicale.baseUrl + "/alice/tasks/", 0xff00ff00, true);
		writer.commit();
		long listId = writer.getTaskLists()[0].id;
		for (int i = 1; i <= 3; ++i)
		{
			radicale.request("PUT", "/alice/tasks/t" + i + ".ics", "alice", "secret", todo("t" + i, "Task " + i), "text/calendar");
		}

		// A limit of 2 with 3 tasks on the server: the first pass stores 2 and returns false.
		assertFalse(sync("/alice/tasks/", new TaskEntitySource(writer, listId), true, false, 1, 2));
		assertEquals(2, column(Tasks.tasksUri, "title", null).size());
		// The next pass, with the same limit, stores the third task and finishes.
		assertTrue(sync("/alice/tasks/", new TaskEntitySource(writer, listId), true, false, 1, 2));
		assertEquals(List.of("Task 1", "Task 2", "Task 3"), column(Tasks.tasksUri, "title", null));
	}
}
