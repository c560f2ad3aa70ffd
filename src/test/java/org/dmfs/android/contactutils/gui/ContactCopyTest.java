/*
 * Runs the contact copy end to end on Robolectric. Before each test a contacts provider is
 * registered, the destination account is made known with a contacts sync adapter and an
 * authenticator, and three source contacts are inserted, one with a photo. The copy screen picks
 * accounts and starts the progress screen with the intent for CopyWorkerService. The service
 * copies on its own thread, records pending copies in CopiedContactsStore and reports through the
 * progress text, a local broadcast or a notification. Helpers tap list rows, read raw contacts and
 * data back, and poll the main looper until a condition holds.
 */
package org.dmfs.android.contactutils.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.contactutils.R;
import org.dmfs.android.contactutils.copied.CopiedContactsStore;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.android.contacts.ContactsProvider;


/**
 * The contact copy as the app runs it: CopyAllContactsActivity picks the accounts, DisplayProgressActivity binds CopyWorkerService, and the contacts
 * appear in the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCopyTest
{
	/**
	 * The destination's type is the one registered for the contacts sync adapter and the
	 * authenticator in setUp; the two sources exist only through their contacts.
	 */
	private final static Account DESTINATION = new Account("me@dav.example", "org.dmfs.caldav.account");
	private final static Account SOURCE1 = new Account("a@example.com", "com.example.phone");
	private final static Account SOURCE2 = new Account("b@example.com", "com.example.mail");
	/**
	 * A few bytes, compared byte for byte with the copy's display photo.
	 */
	private final static byte[] PHOTO = { 1, 2, 3, 4, 5 };

	private Application app;
	private ContentResolver resolver;


	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// Registered before the inserts below, which all go through the resolver.
		ContactsProvider.register();
		// the host knows the app's contact sync adapter and its account
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(ContactsContract.AUTHORITY, DESTINATION.type, true, true) });
		shadowOf(AccountManager.get(app)).addAuthenticator(new AuthenticatorDescription(DESTINATION.type, app.getPackageName(),
			org.dmfs.caldav.lib.R.string.app_name, 0, 0, 0));
		shadowOf(AccountManager.get(app)).addAccount(DESTINATION);
		// Two contacts in the first source and one in the second make the three that every full
		// copy expects; only the first has a photo.
		insertContact(SOURCE1, "Ada Lovelace", "+44 1", PHOTO);
		insertContact(SOURCE1, "Charles Babbage", "+44 2", null);
		insertContact(SOURCE2, "Grace Hopper", "+1 3", null);
	}


	@Test
	public void copiesTheSourceAccountsIntoThePickedDestination() throws Exception
	{
		CopyAllContactsActivity activity = Robolectric.buildActivity(CopyAllContactsActivity.class).setup().get();
		// Row 0 of the first list picks the destination; clickSources then waits for the source
		// list and ticks both sources.
		click(activity, 0);
		clickSources(activity, 0, 1);
		Intent service = pressCopy(activity);

		// The copy runs once the service is bound, so the text watcher is added before bind to
		// catch the first progress text.
		ServiceController<CopyWorkerService> controller = Robolectric.buildService(CopyWorkerService.class, service).create();
		Activity progress = Robolectric.buildActivity(DisplayProgressActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		final List<String> shown = new ArrayList<String>();
		((TextView) progress.findViewById(android.R.id.text1)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}


			@Override
			public void afterTextChanged(Editable s)
			{
				// Records every text the progress view shows, in order.
				shown.add(s.toString());
			}
		});
		controller.bind();
		String complete = app.getString(R.string.copy_complete);
		// Waits for the completion text; the texts shown before it are checked next.
		waitFor(() -> shown.contains(complete));

		// Three contacts give the counts 0 to 2 before the completion message; only the first four
		// texts are compared.
		assertEquals(List.of("0 of 3 contacts copied", "1 of 3 contacts copied", "2 of 3 contacts copied", complete), shown.subList(0, 4));
		List<Long> copies = rawContacts(DESTINATION);
		assertEquals(3, copies.size());
		// names lists each copy's data in raw contact id order, so the order shows the copies
		// follow the sources with the name before the phone number.
		assertEquals(List.of("Ada Lovelace", "+44 1", "Charles Babbage", "+44 2", "Grace Hopper", "+1 3"), names(copies));
		// The first copy's photo is read through its display photo stream.
		assertArrayEquals(PHOTO, read(ContentUris.withAppendedId(RawContacts.CONTENT_URI, copies.get(0)), RawContacts.DisplayPhoto.CONTENT_DIRECTORY));
	}


	@Test
	public void waitsForTheFirstSyncOfTheDestination() throws Exception
	{
		// WAIT_FOR_SYNC together with the destination makes the copy wait; no destination row is
		// tapped because the account comes from the intent.
		Intent start = new Intent(app, CopyAllContactsActivity.class).putExtra("account", DESTINATION).putExtra(
			"org.dmfs.android.contactutils.WAIT_FOR_SYNC", true);
		CopyAllContactsActivity activity = Robolectric.buildActivity(CopyAllContactsActivity.class, start).setup().get();
		clickSources(activity, 0, 1);
		// the store's database is made before the worker opens it from its own thread
		final CopiedContactsStore store = new CopiedContactsStore(app);
		// pending opens and closes the store on every call; nothing is pending before the copy.
		assertEquals(0, pending(store));
		ServiceController<CopyWorkerService> controller = Robolectric.buildService(CopyWorkerService.class, pressCopy(activity)).create().bind();

		// Binding leads to one sync request for the destination before anything is copied.
		assertEquals(1, ShadowContentResolver.getStatus(DESTINATION, ContactsContract.AUTHORITY).syncRequests);
		// All three contacts are recorded as pending while no raw contact reaches the destination
		// yet.
		waitFor(() -> pending(store) == 3);
		assertEquals(0, rawContacts(DESTINATION).size());

		// The sync-complete broadcast for the destination, sent to the app's own package, releases
		// the pending copies.
		app.sendBroadcast(new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").setPackage(app.getPackageName()).putExtra("account", DESTINATION));
		waitFor(() -> pending(store) == 0);
		assertEquals(3, rawContacts(DESTINATION).size());
		controller.destroy();
	}


	@Test
	public void refusesToCopyWithoutSource() throws Exception
	{
		CopyAllContactsActivity activity = Robolectric.buildActivity(CopyAllContactsActivity.class).setup().get();
		click(activity, 0);
		// With a destination picked but no source, the OK button stays disabled.
		assertFalse(activity.findViewById(R.id.button_ok).isEnabled());
		clickSources(activity, 1);
		assertTrue(activity.findViewById(R.id.button_ok).isEnabled());
		// Tapping the same source again unticks it, so the button is disabled again and no
		// activity has been started.
		clickSources(activity, 1);

		assertFalse(activity.findViewById(R.id.button_ok).isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}


	@Test
	public void copiesOnlyTheNewDataOfAChangedSourceContactAgain() throws Exception
	{
		// The first copy makes three copies; after a phone number is added to the first source
		// contact, a second copy runs.
		copy(insertIntent(false));
		insertData(rawContacts(SOURCE1).get(0), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+44 9");
		copy(insertIntent(false));

		List<Long> copies = rawContacts(DESTINATION);
		// Still three copies: the second run adds only the new number to the existing copy instead
		// of copying contacts again.
		assertEquals(3, copies.size());
		assertEquals(List.of("Ada Lovelace", "+44 1", "+44 9", "Charles Babbage", "+44 2", "Grace Hopper", "+1 3"), names(copies));
	}


	@Test
	public void skipsASourceContactRemovedBeforeTheCopy() throws Exception
	{
		// A one-element array so the anonymous receiver can count completions.
		final int[] completed = { 0 };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				++completed[0];
			}
		}, new IntentFilter("contact_copy_complete"));
		final CopiedContactsStore store = new CopiedContactsStore(app);
		assertEquals(0, pending(store));
		// Started directly with waitForSync true, so the three records stay pending until the
		// sync-complete broadcast.
		Robolectric.buildService(CopyWorkerService.class, insertIntent(true)).create().startCommand(0, 1);
		waitFor(() -> pending(store) == 3);
		// With the sync adapter caller flag, the contacts provider removes the row outright
		// instead of only marking it deleted.
		resolver.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
			RawContacts._ID + "=?", new String[] { String.valueOf(rawContacts(SOURCE2).get(0)) });

		app.sendBroadcast(new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").setPackage(app.getPackageName()).putExtra("account", DESTINATION));
		waitFor(() -> completed[0] > 0);
		// The removed second-source contact is skipped: two copies are made and nothing is left
		// pending.
		assertEquals(2, rawContacts(DESTINATION).size());
		assertEquals(0, pending(store));
	}


	@Test
	public void showsTheCopyInANotificationWhenNoProgressScreenIsOpen() throws Exception
	{
		// With notifications asked for and no progress screen bound, the service posts
		// notification id 0.
		copy(insertIntent(false).putExtra("extra_show_notification", true));

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(app.getString(R.string.copy_complete), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The final notification is not ongoing, so the user can dismiss it.
		assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
	}


	@Test
	public void resumesAPendingCopyAfterBoot() throws Exception
	{
		// a copy that waited for the first sync when the device went down
		final CopiedContactsStore store = new CopiedContactsStore(app);
		// Records a copy of both sources into the destination that is still pending when the store
		// closes.
		store.open();
		store.copyRawContacts(new Account[] { SOURCE1, SOURCE2 }, DESTINATION, true, true, true, false);
		store.close();

		// The boot broadcast, once the main looper is idled, starts the progress screen for the
		// pending copy.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Building the progress screen from the intent that the boot receiver started produces the
		// two service intents read next.
		Robolectric.buildActivity(DisplayProgressActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// the progress screen binds the service, then starts it
		Intent bound = shadowOf(app).getNextStartedService();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is created from the bind intent, bound, and then given the start intent, in
		// the order the screen sent them.
		Robolectric.buildService(CopyWorkerService.class, bound).create().bind().get().onStartCommand(started, 0, 1);
		// One sync request shows that the resumed copy waits for the first sync again.
		assertEquals(1, ShadowContentResolver.getStatus(DESTINATION, ContactsContract.AUTHORITY).syncRequests);

		app.sendBroadcast(new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").setPackage(app.getPackageName()).putExtra("account", DESTINATION));
		waitFor(() -> pending(store) == 0);
		assertEquals(3, rawContacts(DESTINATION).size());
	}


	@Test
	public void keepsOneProgressScreenWhenRotated() throws Exception
	{
		// The worker's start intent goes in the same extra that the copy screen uses.
		Intent start = new Intent(app, DisplayProgressActivity.class).putExtra("extra_service_start_intent", insertIntent(false));
		ActivityController<DisplayProgressActivity> controller = Robolectric.buildActivity(DisplayProgressActivity.class, start).setup();
		controller.recreate();

		// After recreation the fragment manager still holds one fragment, so recreating does not
		// add a second progress fragment.
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
	}


	@Test
	public void forgetsTheRecordsOfARemovedSourceAccount() throws Exception
	{
		AccountManager accountManager = AccountManager.get(app);
		shadowOf(accountManager).addAccount(SOURCE1);
		shadowOf(accountManager).addAccount(SOURCE2);
		final CopiedContactsStore store = new CopiedContactsStore(app);
		store.open();
		// Records a pending copy for both sources; SOURCE2 is then removed from the account
		// manager.
		store.copyRawContacts(new Account[] { SOURCE1, SOURCE2 }, DESTINATION, true, false, true, false);
		accountManager.removeAccountExplicitly(SOURCE2);

		// The removed account's single contact is dropped, reported as 1, while the two contacts
		// of SOURCE1 stay pending.
		assertEquals(1, store.deleteMissingAccounts());
		assertEquals(2, store.countPending(true, false));
		store.close();
	}


	/**
	 * The intent with which the copy screen starts the worker service.
	 */
	private Intent insertIntent(boolean waitForSync)
	{
		// initial_sync carries waitForSync; notifications are off unless a test puts the extra
		// again afterwards.
		return new Intent(app, CopyWorkerService.class).setAction("insert_records").putExtra("destination_account", DESTINATION).putExtra(
			"initial_sync", waitForSync).putExtra("source_accounts", new Account[] { SOURCE1, SOURCE2 }).putExtra("extra_show_notification", false);
	}


	/**
	 * Runs one copy in a new worker service until it reports completion.
	 */
	private void copy(Intent intent) throws Exception
	{
		final int[] completed = { 0 };
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				++completed[0];
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("contact_copy_complete"));
		// startCommand delivers the intent to the created service, which runs the copy on its own
		// thread.
		ServiceController<CopyWorkerService> controller = Robolectric.buildService(CopyWorkerService.class, intent).create().startCommand(0, 1);
		// The local completion broadcast marks the end of the copy; the receiver is removed
		// afterwards so that receivers do not pile up across copies.
		waitFor(() -> completed[0] > 0);
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}


	private void insertContact(Account account, String name, String phone, byte[] photo)
	{
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, account.name);
		raw.put(RawContacts.ACCOUNT_TYPE, account.type);
		// The new raw contact's id is parsed from the returned URI and links the data rows below
		// to it.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
		insertData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		insertData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
		// Only a contact given a photo gets a photo row, and names leaves that row out by its MIME
		// type.
		if (photo != null)
		{
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, id);
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			values.put(Photo.PHOTO, photo);
			resolver.insert(Data.CONTENT_URI, values);
		}
	}


	private void insertData(long rawContactId, String mimeType, String column, String value)
	{
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		values.put(column, value);
		resolver.insert(Data.CONTENT_URI, values);
	}


	/**
	 * Taps a row of the account list that the activity shows.
	 */
	private static void click(Activity activity, int position)
	{
		ListView list = (ListView) activity.findViewById(R.id.account_list);
		// The row view is taken fresh from the adapter, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Idling runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Waits for the source accounts to be loaded, then taps the given rows.
	 */
	private static void clickSources(Activity activity, int... positions) throws Exception
	{
		// The source list's adapter is set only after the accounts load, so tapping earlier would
		// fail.
		waitFor(() -> ((ListView) activity.findViewById(R.id.account_list)).getAdapter() != null);
		for (int position : positions)
		{
			click(activity, position);
		}
	}


	/**
	 * Presses "Copy" and returns the intent for the worker service that the progress screen is started with.
	 */
	private static Intent pressCopy(Activity activity)
	{
		activity.findViewById(R.id.button_ok).performClick();
		// peek leaves the intent in the queue, so a caller can still take it with
		// getNextStartedActivity.
		Intent progress = shadowOf(activity).peekNextStartedActivity();
		assertEquals(DisplayProgressActivity.class.getName(), progress.getComponent().getClassName());
		// The worker intent is nested as a parcelable extra of the progress screen's intent.
		return progress.getParcelableExtra("extra_service_start_intent");
	}


	private static int pending(CopiedContactsStore store)
	{
		// Each call opens and closes the store, so polls leave no open handle behind.
		store.open();
		try
		{
			return store.countPending(true, false);
		}
		finally
		{
			store.close();
		}
	}


	private List<Long> rawContacts(Account account)
	{
		List<Long> result = new ArrayList<Long>();
		// Ordered by _ID, so copies come back in the order they were inserted.
		try (Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.ACCOUNT_NAME + "=? AND "
			+ RawContacts.ACCOUNT_TYPE + "=?", new String[] { account.name, account.type }, RawContacts._ID))
		{
			while (cursor.moveToNext())
			{
				result.add(cursor.getLong(0));
			}
		}
		return result;
	}


	/**
	 * The names and phone numbers of the given raw contacts.
	 */
	private List<String> names(List<Long> rawContactIds)
	{
		List<String> result = new ArrayList<String>();
		for (long id : rawContactIds)
		{
			// Photo rows are left out, so only names and numbers are listed, in _ID order for each
			// contact.
			try (Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.DATA1 }, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "<>?",
				new String[] { String.valueOf(id), Photo.CONTENT_ITEM_TYPE }, Data._ID))
			{
				while (cursor.moveToNext())
				{
					result.add(cursor.getString(0));
				}
			}
		}
		return result;
	}


	private byte[] read(Uri uri, String path) throws Exception
	{
		// Opens the stream at the path appended to the raw contact URI.
		try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(uri, path)))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo copies the whole stream up to its end.
			in.transferTo(out);
			return out.toByteArray();
		}
	}


	/**
	 * A boolean check that may throw, so conditions can query the store or the provider directly.
	 */
	private interface Condition
	{
		boolean holds() throws Exception;
	}


	/**
	 * Runs the main looper until the condition holds; the copy itself runs on the worker thread of the service.
	 */
	private static void waitFor(Condition condition) throws Exception
	{
		// Polls up to 500 times with 20 ms pauses, about ten seconds, idling the main looper so
		// that posted callbacks and broadcasts run.
		for (int i = 0; i < 500 && !condition.holds(); ++i)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop so that a timeout fails the test instead of passing
		// silently.
		assertTrue(condition.holds());
	}
}
