package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.dav.exceptions.AddressbookNotFoundException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavStatusException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.contacts.ContactsProvider;


/**
 * The contacts sync adapter as its sync service hands it to Android: the licence check stops a sync that Android starts; behind the check, a sync
 * brings the cards of the account's address book into the contacts provider; a refused sync reaches the password prompt.
 */
@RunWith(HttpClientTestRunner.class)
public class ContactSyncServiceTest
{
	private final static String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carol-1\r\nFN:Carol Example\r\nN:Example;Carol;;;\r\n"
		+ "EMAIL:carol@example.org\r\nEND:VCARD\r\n";

	private Radicale radicale;


	@Before
	public void startServer() throws Exception
	{
		radicale = new Radicale("bob:pw");
		radicale.mkaddressbook("/bob/contacts/", "bob", "pw", "Contacts");
		assertEquals(201, radicale.request("PUT", "/bob/contacts/carol.vcf", "bob", "pw", CARD, "text/vcard; charset=utf-8"));
	}


	@After
	public void stopServer()
	{
		radicale.stop();
	}


	@Test
	public void syncBringsTheCardsBehindTheLicenceCheck() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = account("pw");

		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
		SyncAdapter adapter = new SyncAdapter(context);

		adapter.onPerformSync(account, new Bundle(), "com.android.contacts", null, new SyncResult());
		assertEquals(0, names(context).length());

		sync(adapter, account);
		assertEquals("Carol Example", names(context));
	}


	/**
	 * A contact made on the device of a writable account goes to the server.
	 */
	@Test
	public void localContactIsUploaded() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = account("pw");
		AccountManager.get(context).setUserData(account, "RO", "false");
		SyncAdapter adapter = new SyncAdapter(context);
		sync(adapter, account);

		// the user adds a contact
		ContentResolver resolver = context.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("account_name", account.name);
		contact.put("account_type", account.type);
		long id = ContentUris.parseId(resolver.insert(Uri.parse("content://com.android.contacts/raw_contacts"), contact));
		ContentValues name = new ContentValues();
		name.put("raw_contact_id", id);
		name.put("mimetype", "vnd.android.cursor.item/name");
		name.put("data1", "Dave Example");
		name.put("data2", "Dave");
		name.put("data3", "Example");
		resolver.insert(Uri.parse("content://com.android.contacts/data"), name);

		sync(adapter, account);

		try (Cursor cursor = resolver.query(ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/raw_contacts"), id), new String[] {
			"sourceid", "dirty" }, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			assertNotNull(cursor.getString(0));
			assertEquals(0, cursor.getInt(1));
			String href = cursor.getString(0);
			assertEquals(200, radicale.request("GET", java.net.URI.create(href).getRawPath(), "bob", "pw", null, null));
		}
	}


	/**
	 * A sync that the server refuses ends in the exception that BaseSyncAdapter's password prompt catches; a removed address book does not.
	 */
	@Test
	public void refusedSyncReachesThePromptAndRemovedAddressBookDoesNot() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = account("wrong");
		SyncAdapter adapter = new SyncAdapter(context);
		try
		{
			sync(adapter, account);
			fail("refused sync taken as success");
		}
		catch (DavStatusException e)
		{
			assertEquals(401, e.statusCode);
		}

		AccountManager.get(context).setPassword(account, new UserCredentialsSecret(context, "bob", "pw", null).toString());
		assertEquals(200, radicale.request("DELETE", "/bob/contacts/", "bob", "pw", null, null));
		try
		{
			sync(adapter, account);
			fail("removed address book taken as success");
		}
		catch (DavException e)
		{
			// not a DavStatusException, which would ask for the password
			assertTrue(e instanceof AddressbookNotFoundException);
		}
	}


	/**
	 * Add bob's account of the address book with the given password, as the setup stores it.
	 */
	private Account account(String password)
	{
		ContactsProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("bob", context.getString(R.string.account_type));
		shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "URL", radicale.baseUrl + "/bob/contacts/");
		accountManager.setUserData(account, "USER", "bob");
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setPassword(account, new UserCredentialsSecret(context, "bob", password, null).toString());
		return account;
	}


	/**
	 * Sync the account behind the licence check, with the auth handler that the sync service hands to the adapter.
	 */
	private static void sync(SyncAdapter adapter, Account account) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		adapter.performAccountSync(account, new Bundle(), "com.android.contacts",
			AuthMethod.get(context, "password:").createRequestForAccount(context, account).getAuthHandler(context));
	}


	private static String names(Context context)
	{
		StringBuilder names = new StringBuilder();
		ContentResolver resolver = context.getContentResolver();
		try (Cursor cursor = resolver.query(Uri.parse("content://com.android.contacts/data"), new String[] { "data1" }, "mimetype = ?",
			new String[] { "vnd.android.cursor.item/name" }, null))
		{
			while (cursor.moveToNext())
			{
				names.append(cursor.getString(0));
			}
		}
		return names.toString();
	}
}
