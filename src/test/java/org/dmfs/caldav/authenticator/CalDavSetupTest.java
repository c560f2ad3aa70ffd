/*
 * Runs the CalDAV setup screen end to end under Robolectric against a local Radicale server. Each
 * test starts the screen through discover, which fills in the URL, user name and password, presses
 * OK, waits on the activity's loginThread and then drains the main looper. The happy path answers
 * the two activities the screen starts for a result: the collection selection with request code 2,
 * then the account name screen. It then checks the AccountManager data, the provider rows and the
 * sync settings. A new server is made before each test and the field's instance is stopped after
 * it, so a test that swaps in a TLS server stops the old one itself.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.caldav.lib.R;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.provider.tasks.TaskProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.calendar.CalendarProvider;


/**
 * CalDAV setup as the sender starts it: the setup form finds alice's calendar and task list on Radicale, the user picks both and names the account, and
 * the account exists with its calendar and task list in the providers.
 */
@RunWith(HttpClientTestRunner.class)
public class CalDavSetupTest
{
	/**
	 * Reassigned by the certificate test, and stopServer stops only the instance held here at the
	 * end.
	 */
	private Radicale radicale;


	@Before
	public void startServer() throws Exception
	{
		radicale = new Radicale("alice:secret");
		// One collection holds events and one holds tasks, so discovery should offer exactly two
		// names, as the first test asserts.
		radicale.mkcalendar("/alice/work/", "alice", "secret", "Work", "VEVENT");
		radicale.mkcalendar("/alice/chores/", "alice", "secret", "Chores", "VTODO");
	}


	@After
	public void stopServer()
	{
		radicale.stop();
	}


	@Test
	public void createsTheAccountWithCalendarAndTaskList() throws Exception
	{
		// Both providers are registered so the setup can insert its calendar and task list rows
		// and assertProviderRow can query them.
		CalendarProvider.register();
		TaskProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		String type = context.getString(R.string.account_type);
		// the calendar and task sync adapters as the manifest declares them
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", type, true, true),
			new SyncAdapterType("org.dmfs.tasks", type, true, true) });
		AuthenticatorActivity setup = discover("secret");
		ShadowActivity.IntentForResult select = shadowOf(setup).getNextStartedActivityForResult();
		// Request code 2 is the collection selection, and its intent carries the names offered by
		// discovery.
		assertEquals(2, select.requestCode);
		ArrayList<String> names = select.intent.getStringArrayListExtra("names");
		assertEquals(2, names.size());
		// keys holds positions in names, not ids. With names listed as [Chores, Work], the indexOf
		// calls give [1, 0], and a missing name would add -1.
		ArrayList<Integer> keys = new ArrayList<Integer>();
		keys.add(names.indexOf("Work"));
		keys.add(names.indexOf("Chores"));
		// The colors list goes back as the request carried it, next to the unchanged names and the
		// chosen positions.
		shadowOf(setup).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", names)
			.putIntegerArrayListExtra("keys", keys).putIntegerArrayListExtra("colors", select.intent.getIntegerArrayListExtra("colors")));

		ShadowActivity.IntentForResult nameRequest = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(GetAccountNameActivity.class.getName(), nameRequest.intent.getComponent().getClassName());
		// The aname extra becomes the account name asserted below.
		shadowOf(setup).receiveResult(nameRequest.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Alice").putExtra("rw", false));

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(type);
		assertEquals(1, accounts.length);
		assertEquals("Alice", accounts[0].name);
		// HOST must equal the URL typed into the form, while URL only has to lie under it, since
		// the stored address may point deeper.
		assertEquals("alice", accountManager.getUserData(accounts[0], "USER"));
		assertEquals(radicale.baseUrl + "/alice/", accountManager.getUserData(accounts[0], "HOST"));
		assertTrue(accountManager.getUserData(accounts[0], "URL").startsWith(radicale.baseUrl + "/alice/"));
		// Each chosen collection must appear exactly once for the account, with its sync flag set
		// to 1.
		assertProviderRow("content://com.android.calendar/calendars", "calendar_displayName", "Work", "sync_events");
		assertProviderRow("content://org.dmfs.tasks/tasklists", "list_name", "Chores", "sync_enabled");
		assertTrue(ContentResolver.getSyncAutomatically(accounts[0], "com.android.calendar"));
		assertTrue(ContentResolver.getSyncAutomatically(accounts[0], "org.dmfs.tasks"));
		// Task sync must also have exactly one periodic sync registered.
		assertEquals(1, ContentResolver.getPeriodicSyncs(accounts[0], "org.dmfs.tasks").size());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertTrue(setup.isFinishing());
	}


	@Test
	public void showsTheAuthErrorOnAWrongPassword() throws Exception
	{
		CalendarProvider.register();
		// A wrong password makes discovery fail, so the screen shows the authentication error and
		// starts no further activity.
		AuthenticatorActivity setup = discover("wrong");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authentication_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
			.toString());
		assertNull(shadowOf(setup).getNextStartedActivity());
	}


	/**
	 * A server with a self-signed certificate: one Accept of the certificate leads on to the choice of the calendars.
	 */
	@Test
	public void oneAcceptOfTheServerCertificateLeadsToTheCalendars() throws Exception
	{
		// The plain server is stopped before the field is overwritten, because stopServer reaches
		// only the last instance.
		radicale.stop();
		radicale = Radicale.tls("alice:secret");
		radicale.mkcalendar("/alice/work/", "alice", "secret", "Work", "VEVENT");
		CalendarProvider.register();
		AuthenticatorActivity setup = discover("secret");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first idle runs the click's work on the main thread before loginThread is joined
		// again. The second idle delivers the discovery result that starts the selection.
		shadowOf(Looper.getMainLooper()).idle();
		setup.loginThread.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(setup).getNextStartedActivityForResult().requestCode);
	}


	/**
	 * Starts the setup screen from the intent its sender sends, fills in the form, presses OK and waits for the discovery.
	 */
	private AuthenticatorActivity discover(String password) throws Exception
	{
		// The password: data URI picks the password-based setup among the handlers of the create
		// action, and the assert checks that the manifest resolves it to AuthenticatorActivity.
		Intent start = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0);
		assertEquals(AuthenticatorActivity.class.getName(), target.activityInfo.name);

		// setup() runs create, start and resume, so the form's views exist before they are filled
		// in.
		AuthenticatorActivity setup = Robolectric.buildActivity(AuthenticatorActivity.class, start).setup().get();
		((EditText) setup.findViewById(R.id.url)).setText(radicale.baseUrl + "/alice/");
		((EditText) setup.findViewById(R.id.username)).setText("alice");
		((PasswordEdit) setup.findViewById(R.id.password)).setPassword(password);
		// the host check that runs after typing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View ok = setup.findViewById(R.id.okButton);
		// Failing here points at the form state instead of at the later discovery asserts.
		assertTrue(ok.isEnabled());
		ok.performClick();
		// Waits up to 30 seconds for the network discovery, and the idle then runs what it posted
		// to the main thread.
		setup.loginThread.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		return setup;
	}


	/**
	 * Queries only the enabled column of rows that have the given name and belong to account
	 * Alice. It passes only when exactly one such row exists and its flag is 1.
	 */
	private static void assertProviderRow(String uri, String nameColumn, String name, String enabledColumn)
	{
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), new String[] { enabledColumn },
			nameColumn + "=? AND account_name=?", new String[] { name, "Alice" }, null))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
			assertEquals(1, cursor.getCount());
		}
	}
}
