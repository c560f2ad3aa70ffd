package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.provider.tasks.TaskProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.calendar.CalendarProvider;

import external.android.provider.Calendars;


/**
 * The calendar list of an account, opened from the account settings: it merges the server's calendars with the local ones and saves a rename and a
 * deselection when the user leaves it.
 */
@RunWith(HttpClientTestRunner.class)
public class EditCalendarsActivityTest
{
	private Radicale radicale;


	@After
	public void tearDown()
	{
		radicale.stop();
	}


	/**
	 * Lets the background tasks and the main looper run until the given tasks are done. The clock stands, so the task group's watcher waits.
	 */
	private static void await(AsyncTask<?, ?, ?>... tasks) throws InterruptedException
	{
		for (AsyncTask<?, ?, ?> task : tasks)
		{
			for (int i = 0; i < 300 && task.getStatus() != AsyncTask.Status.FINISHED; ++i)
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}


	/**
	 * Creates the account as the CalDAV setup leaves it when only "Home" of the server's "Home" and "Work" was chosen, and opens its calendar list from
	 * the account settings. Runs the load tasks but not yet the merge.
	 */
	private ActivityController<EditCalendarsActivity> open() throws Exception
	{
		radicale = new Radicale("alice:secret");
		radicale.mkcalendar("/alice/home/", "alice", "secret", "Home", "VEVENT");
		radicale.mkcalendar("/alice/work/", "alice", "secret", "Work", "VEVENT");
		CalendarProvider.register();
		TaskProvider.register();
		Context context = RuntimeEnvironment.getApplication();

		Account account = new Account("alice@127.0.0.1", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("URL", radicale.baseUrl + "/alice/home/");
		userData.putString("HOST", radicale.baseUrl + "/alice/");
		userData.putString("USER", "alice");
		userData.putString("authtoken_type", "password:");
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "secret", null).toString(), userData);
		CalendarStore store = new CalendarStore(context, account.name, account.type);
		store.insertCalendar("Home", "caldav" + (radicale.baseUrl + "/alice/home/").substring(4), 0xff00c000, true, false);
		store.flushBatches();
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);

		AccountPreferenceEditor editor = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS").putExtra("account", account)).setup().get();
		Preference selectCalendars = editor.findPreference("select_calendars");
		selectCalendars.getOnPreferenceClickListener().onPreferenceClick(selectCalendars);
		ActivityController<EditCalendarsActivity> controller = Robolectric.buildActivity(EditCalendarsActivity.class,
			shadowOf(editor).getNextStartedActivityForResult().intent).setup();
		EditCalendarsActivity activity = controller.get();
		await(activity.calendarQueryTask, activity.providerQueryTask, activity.todoLoadTask, activity.eventLoadTask);
		return controller;
	}


	@Test
	public void testListsServerAndLocalCalendarsAndSavesChanges() throws Exception
	{
		EditCalendarsActivity activity = open().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(2, activity.listView.getCount());
		assertEquals("Home", activity.adapter.getItem(0).getDisplayName());
		assertEquals("Work", activity.adapter.getItem(1).getDisplayName());
		assertFalse(activity.adapter.getItem(0).isReadable()); // known locally
		assertTrue(activity.adapter.getItem(1).isReadable()); // on the server only
		assertTrue(activity.listView.isItemChecked(0));

		// rename "Work" through its context menu, untick "Home"
		final AdapterView.AdapterContextMenuInfo menuInfo = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
		activity.onContextItemSelected(new RoboMenuItem(2)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return menuInfo;
			}
		});
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Office");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.listView.performItemClick(activity.adapter.getView(0, null, activity.listView), 0, 0);

		// Android hands the result to the settings screen when the list finishes, so it must stay open until the save has set it
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// the saving tasks run one after another on the serial executor
		CountDownLatch saved = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
		assertTrue(saved.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("name_changed", false));

		Cursor cursor = activity.getContentResolver().query(Calendars.calendarsUri, new String[] { "name", "sync_events" }, null, null, "name");
		try
		{
			assertEquals(2, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("Home", cursor.getString(0));
			assertEquals(0, cursor.getInt(1));
			cursor.moveToNext();
			assertEquals("Office", cursor.getString(0));
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * A screen recreated after the loads but before the merge merges again, so the new list shows the synced calendars ticked (and leaving it does not
	 * switch them off).
	 */
	@Test
	public void testRecreatedScreenShowsSyncedCalendarsTicked() throws Exception
	{
		EditCalendarsActivity activity = open().recreate().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals("Home", activity.adapter.getItem(0).getDisplayName());
		assertTrue(activity.listView.isItemChecked(0));
	}
}
