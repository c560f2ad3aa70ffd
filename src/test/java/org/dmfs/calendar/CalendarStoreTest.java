/*
 * Tests CalendarStore for one account against the registered calendar provider. The first test
 * inserts a calendar, flushes and reads it back, then changes its url, sync flag and name in one
 * batch and checks them, and also checks that another account name sees no calendars. The second
 * checks that an event inserted through the content resolver counts as a pending change for its
 * calendar, and that the provider offers the custom app columns but no uid2445 column.
 */
package org.dmfs.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.calendar.CalendarProvider;

import external.android.provider.Events;


/**
 * The calendars of an account in the calendar provider (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarStoreTest
{
	private CalendarStore store;


	@Before
	public void setUp()
	{
		CalendarProvider.register();
		store = new CalendarStore(RuntimeEnvironment.getApplication(), "user@example.com", "org.dmfs.caldav.account");
	}


	@Test
	public void insertedCalendarIsReadBack()
	{
		store.insertCalendar("Home", "https://example.com/user/home/", 0xff0000ff, true);
		// Writes are batched, so flushBatches comes before each loadCalendars here.
		store.flushBatches();

		CalendarRecord[] calendars = store.loadCalendars();
		assertEquals(1, calendars.length);
		assertEquals("https://example.com/user/home/", calendars[0].syncId);
		assertEquals("Home", calendars[0].displayName);
		assertEquals(0xff0000ff, calendars[0].color);
		assertTrue(calendars[0].syncEnabled);
		// The second argument of insertCalendar lands in syncId, and url stays null until
		// setCalendarUrl sets it.
		assertNull(calendars[0].url);

		store.setCalendarUrl(calendars[0].rowId, "sync-token-1");
		store.setSyncEnabled(calendars[0].rowId, false);
		store.setCalendarName(calendars[0].rowId, "At home");
		// One flush writes all three updates together.
		store.flushBatches();
		calendars = store.loadCalendars();
		assertEquals("sync-token-1", calendars[0].url);
		assertFalse(calendars[0].syncEnabled);
		assertEquals("At home", calendars[0].displayName);
		// other accounts don't see it
		assertEquals(0, new CalendarStore(RuntimeEnvironment.getApplication(), "other", "org.dmfs.caldav.account").loadCalendars().length);
	}


	@Test
	public void eventOfTheUserIsAPendingChange()
	{
		store.insertCalendar("Home", "https://example.com/user/home/", 0xff0000ff, true);
		store.flushBatches();
		long calendarId = store.loadCalendars()[0].rowId;
		// A new calendar with no events has no pending changes.
		assertFalse(store.hasPendingChanges(calendarId));

		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", "Lunch");
		values.put("dtstart", 1700000000000L);
		values.put("dtend", 1700003600000L);
		values.put("eventTimezone", "UTC");
		// An event inserted through the content resolver, the way a calendar app would insert it,
		// is what must count as a pending change.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Events.eventsUri, values);

		assertTrue(store.hasPendingChanges(calendarId));
		assertTrue(store.hasCustomAppColumns());
		assertFalse(store.hasUid2445Column());
	}
}
