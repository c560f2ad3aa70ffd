/*
 * Tests two-way contact sync between a server address book and the contacts provider, run under
 * Robolectric. The server lives for the whole class, but each test gets a new address book path,
 * so no cards carry over between tests. The token field carries the sync token from one sync()
 * call to the next within a test: the first run is an initial sync and later runs are incremental,
 * and setting it back to "" forces a full listing. The data(), rawContacts() and onlyRawContact()
 * helpers read the provider back as strings joined with "|" so that one assertEquals can compare
 * them.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.contacts.LocalAddressbook;
import org.dmfs.contacts.LocalGroups;
import org.dmfs.contacts.LocalSyncSet;
import org.dmfs.entitysync.EntitySynchronizer;
import org.dmfs.entitysync.SyncStrategy;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.EntitySink;
import org.dmfs.vcardadapter.CardDavSource;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.android.contacts.ContactsProvider;


/**
 * The contact sync (the app's {@link EntitySynchronizer} between {@link CardDavSource} and {@link LocalSyncSet}, as the contacts sync adapter joins
 * them) against Radicale and the contacts provider stand-in.
 */
@RunWith(HttpClientTestRunner.class)
public class ContactSyncTest
{
	/**
	 * The local address book and groups in sync() use this account type, and so does the raw
	 * contact inserted in testLocalContactIsUploaded, which puts all of them in one account.
	 */
	private final static String ACCOUNT_TYPE = "org.dmfs.carddav.account";
	private final static Uri DATA = Uri.parse("content://com.android.contacts/data");
	private final static Uri RAW_CONTACTS = Uri.parse("content://com.android.contacts/raw_contacts");

	/**
	 * One card that covers most mappings: three numbers, one of them grouped with an
	 * item1.X-ABLABEL label, a home email and address, an organization with a unit, a note, a
	 * birthday, a category and a related name.
	 */
	private final static String ALICE = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:alice-1\r\nFN:Alice Example\r\nN:Example;Alice;;;\r\n"
		+ "TEL;TYPE=CELL:+49 170 1234567\r\nTEL;TYPE=WORK:+49 30 1234\r\nitem1.TEL:+1 555 0100\r\nitem1.X-ABLABEL:Boat\r\nEMAIL;TYPE=HOME:alice@example.org\r\n"
		+ "ADR;TYPE=HOME:;;Main Street 1;Berlin;;10115;Germany\r\nORG:Example Corp;Sales\r\nNOTE:Met at the fair\r\nBDAY:1980-04-02\r\n"
		+ "CATEGORIES:Friends\r\nX-ABRELATEDNAMES;TYPE=SPOUSE:Bert\r\nEND:VCARD\r\n";

	private static Radicale radicale;
	/**
	 * Counts tests across the class. The first test gets book1, the next book2, and so on, because
	 * the server and its stored cards outlive each test.
	 */
	private static int books;

	private String book;
	/**
	 * Each test instance starts with "", so its first sync() is an initial sync.
	 */
	private String token = "";
	private ContentResolver resolver;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = new Radicale("bob:pw");
	}


	@AfterClass
	public static void stopServer()
	{
		radicale.stop();
	}


	@Before
	public void setUp() throws Exception
	{
		VCard.initialize();
		ContactsProvider.register();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		book = "/bob/book" + (++books) + "/";
		radicale.mkaddressbook(book, "bob", "pw", "Contacts");
	}


	private CardDavClient client()
	{
		CardDavClient client = new CardDavClient(radicale.baseUrl + book);
		client.setCredentials("bob", "pw");
		return client;
	}


	/**
	 * One sync run as the contacts sync adapter makes it: an incremental sync after the first.
	 */
	private void sync() throws Exception
	{
		CardDavClient client = client();
		// The sync runs before the source is built, so the client already holds the changed URLs,
		// and the new token is saved for the next call.
		client.sync(token);
		token = client.getNewSyncToken();
		LocalAddressbook addressbook = new LocalAddressbook(RuntimeEnvironment.getApplication(), "bob", ACCOUNT_TYPE);
		LocalGroups groups = new LocalGroups(RuntimeEnvironment.getApplication(), "bob", ACCOUNT_TYPE);
		addressbook.prepareForSync();
		EntitySynchronizer synchronizer = new EntitySynchronizer(new CardDavSource(client), new LocalSyncSet(addressbook, groups), false, false,
			new EntitySink());
		// The test fails here if the run reports no success. The commits below run only after a
		// successful run, with the synchronizer first and the groups second.
		assertTrue(synchronizer.sync(new SyncStrategy(SyncStrategy.CLIENT_WINS), 80));
		synchronizer.commit();
		groups.commit();
	}


	/**
	 * Returns the HTTP status of the PUT, which testServerEditReachesContact checks.
	 */
	private int put(String name, String vCard) throws Exception
	{
		return radicale.request("PUT", book + name, "bob", "pw", vCard, "text/vcard; charset=utf-8");
	}


	/**
	 * Returns the given columns of the data rows of a MIME type (without its "vnd.android.cursor.item/" prefix), one row a line.
	 */
	private List<String> data(String mimeType, String... columns)
	{
		List<String> result = new ArrayList<String>();
		// The short MIME type gets its prefix back here. The rows are sorted by _id, so they come
		// back in insert order.
		try (Cursor cursor = resolver.query(DATA, columns, "mimetype = ?", new String[] { "vnd.android.cursor.item/" + mimeType }, "_id"))
		{
			while (cursor.moveToNext())
			{
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < columns.length; ++i)
				{
					// A null column is appended as the text "null". For example, a number with no
					// label gives "+49 170 1234567|2|null".
					row.append(i > 0 ? "|" : "").append(cursor.getString(i));
				}
				result.add(row.toString());
			}
		}
		return result;
	}


	/**
	 * Returns sourceid, dirty and deleted of the raw contacts.
	 */
	private List<String> rawContacts()
	{
		List<String> result = new ArrayList<String>();
		try (Cursor cursor = resolver.query(RAW_CONTACTS, new String[] { "sourceid", "dirty", "deleted" }, null, null, "_id"))
		{
			while (cursor.moveToNext())
			{
				// For example, "<base>/bookN/alice.vcf|0|0" means that the sourceid is the full
				// card URL and the row is neither dirty nor deleted.
				result.add(cursor.getString(0) + "|" + cursor.getInt(1) + "|" + cursor.getInt(2));
			}
		}
		return result;
	}


	/**
	 * Fails the test unless there is exactly one raw contact, and returns its _id.
	 */
	private long onlyRawContact()
	{
		try (Cursor cursor = resolver.query(RAW_CONTACTS, new String[] { "_id" }, null, null, null))
		{
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			return cursor.getLong(0);
		}
	}


	@Test
	public void testServerCardBecomesContact() throws Exception
	{
		put("alice.vcf", ALICE);
		sync();

		// The new raw contact's sourceid is the card URL, and it is clean after the sync.
		assertEquals(java.util.Arrays.asList(radicale.baseUrl + book + "alice.vcf|0|0"), rawContacts());
		// N "Example;Alice" is split into given name (data2) and family name (data3), with FN as
		// the display name.
		assertEquals(java.util.Arrays.asList("Alice Example|Alice|Example"), data("name", "data1", "data2", "data3"));
		// a labelled number keeps its label as a custom type
		assertEquals(java.util.Arrays.asList("+1 555 0100|0|Boat", "+49 170 1234567|2|null", "+49 30 1234|3|null"), sorted(data("phone_v2", "data1",
			"data2", "data3")));
		// The email's TYPE=HOME comes out as type 1, the same as the address's TYPE=HOME on the
		// next line.
		assertEquals(java.util.Arrays.asList("alice@example.org|1"), data("email_v2", "data1", "data2"));
		// ADR ";;Main Street 1;Berlin;;10115;Germany" fills street, city, postcode and country.
		// The empty region is not checked.
		assertEquals(java.util.Arrays.asList("Main Street 1|Berlin|10115|Germany|1"), data("postal-address_v2", "data4", "data7", "data9", "data10", "data2"));
		// ORG "Example Corp;Sales" is split into company (data1) and department (data5).
		assertEquals(java.util.Arrays.asList("Example Corp|Sales"), data("organization", "data1", "data5"));
		assertEquals(java.util.Arrays.asList("Met at the fair"), data("note", "data1"));
		// BDAY arrives as an event row of type 3.
		assertEquals(java.util.Arrays.asList("1980-04-02|3"), data("contact_event", "data1", "data2"));
		// CATEGORIES:Friends becomes one group membership. Its data1 holds the group's row id,
		// which the query below uses to look up the title.
		List<String> membership = data("group_membership", "data1");
		assertEquals(1, membership.size());
		try (Cursor cursor = resolver.query(Uri.parse("content://com.android.contacts/groups"), new String[] { "title" }, "_id = ?",
			new String[] { membership.get(0) }, null))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals("Friends", cursor.getString(0));
		}
	}


	/**
	 * Sorts in place and returns the same list, so an assertion does not depend on the order of
	 * insertion.
	 */
	private static List<String> sorted(List<String> list)
	{
		java.util.Collections.sort(list);
		return list;
	}


	@Test
	public void testLocalEditIsUploaded() throws Exception
	{
		put("alice.vcf", ALICE);
		sync();
		ContentValues values = new ContentValues();
		values.put("data1", "bob@example.org");
		// Edits the one email row directly through the resolver, which the next assertion shows
		// marks the raw contact dirty.
		assertEquals(1, resolver.update(DATA, values, "mimetype = ?", new String[] { "vnd.android.cursor.item/email_v2" }));
		assertEquals(java.util.Arrays.asList(radicale.baseUrl + book + "alice.vcf|1|0"), rawContacts());

		sync();

		// The upload clears the dirty flag.
		assertEquals(java.util.Arrays.asList(radicale.baseUrl + book + "alice.vcf|0|0"), rawContacts());
		VCard card = client().fetchCard(radicale.baseUrl + book + "alice.vcf");
		assertEquals("bob@example.org", ((TextEntity) card.getEntity("EMAIL")).getValue());
		// There is still one EMAIL, so the edit replaced the address instead of adding a second
		// one.
		assertEquals(1, card.getEntities("EMAIL").size());
		// the numbers and the relation keep their types
		List<String> types = new ArrayList<String>();
		for (Object value : card.getEntities("TEL"))
		{
			types.add(((TextEntity) value).getParameter("TYPE") + ":" + ((TextEntity) value).getValue());
		}
		// The labelled item1 number comes back with TYPE=BOAT.
		assertEquals(java.util.Arrays.asList("BOAT:+1 555 0100", "CELL:+49 170 1234567", "WORK:+49 30 1234"), sorted(types));
		assertEquals("SPOUSE", ((TextEntity) card.getEntity("X-ABRELATEDNAMES")).getParameter("TYPE"));
		// The UID is kept, so the upload rewrote the same card.
		assertEquals("alice-1", ((TextEntity) card.getEntity("UID")).getValue());
	}


	@Test
	public void testLocalContactIsUploaded() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("account_name", "bob");
		values.put("account_type", ACCOUNT_TYPE);
		long id = ContentUris.parseId(resolver.insert(RAW_CONTACTS, values));
		values = new ContentValues();
		values.put("raw_contact_id", id);
		values.put("mimetype", "vnd.android.cursor.item/name");
		values.put("data2", "Carol");
		values.put("data3", "Local");
		resolver.insert(DATA, values);
		values = new ContentValues();
		values.put("raw_contact_id", id);
		values.put("mimetype", "vnd.android.cursor.item/phone_v2");
		values.put("data1", "+49 171 555");
		// Phone type "2" goes up as TEL;TYPE=CELL, as the final assertion of this test shows.
		values.put("data2", "2");
		resolver.insert(DATA, values);

		sync();

		String sourceId = rawContacts().get(0);
		// The sync gives the new contact a sourceid: a .vcf URL inside the book, with the dirty
		// flag cleared.
		assertTrue(sourceId, sourceId.startsWith(radicale.baseUrl + book) && sourceId.endsWith(".vcf|0|0"));
		// The text before the first "|" is the card URL.
		VCard card = client().fetchCard(sourceId.substring(0, sourceId.indexOf('|')));
		assertNotNull(card);
		// Backslashes are stripped first, so the check holds whether or not the serialized N
		// escapes its separators.
		assertEquals("Local;Carol;;;", ((TextEntity) card.getEntity("N")).getValue().replace("\\", ""));
		// FN is built from the given name followed by the family name.
		assertEquals("Carol Local", ((TextEntity) card.getEntity("FN")).getValue());
		assertEquals("CELL", ((TextEntity) card.getEntity("TEL")).getParameter("TYPE"));
	}


	@Test
	public void testLocalDeleteDeletesOnServer() throws Exception
	{
		put("alice.vcf", ALICE);
		sync();
		// A plain delete through the resolver. After the next sync, the card answers 404 on the
		// server and no raw contact row is left, not even one flagged as deleted.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(RAW_CONTACTS, onlyRawContact()), null, null));

		sync();

		assertEquals(404, radicale.request("GET", book + "alice.vcf", "bob", "pw", null, null));
		assertEquals(new ArrayList<String>(), rawContacts());
	}


	@Test
	public void testServerDeleteRemovesContact() throws Exception
	{
		put("alice.vcf", ALICE);
		sync();
		// The card is deleted on the server behind the client's back, so the incremental sync has
		// to report the deletion.
		assertEquals(200, radicale.request("DELETE", book + "alice.vcf", "bob", "pw", null, null));

		sync();

		assertEquals(new ArrayList<String>(), rawContacts());
		assertEquals(new ArrayList<String>(), data("name", "data1"));
	}


	@Test
	public void testFullListingRemovesMissingCard() throws Exception
	{
		put("alice.vcf", ALICE);
		sync();
		assertEquals(200, radicale.request("DELETE", book + "alice.vcf", "bob", "pw", null, null));

		// a new initial sync lists the cards that are left, the missing one has been deleted
		token = "";
		sync();

		assertEquals(new ArrayList<String>(), rawContacts());
	}


	@Test
	public void testServerEditReachesContact() throws Exception
	{
		put("alice.vcf", ALICE);
		sync();
		// Changes the email and drops the NOTE line. The server answers 201 to the overwrite.
		assertEquals(201, put("alice.vcf", ALICE.replace("alice@example.org", "alice@example.com").replace("NOTE:Met at the fair\r\n", "")));

		sync();

		// The same raw contact is updated in place, not replaced by a new one.
		assertEquals(java.util.Arrays.asList(radicale.baseUrl + book + "alice.vcf|0|0"), rawContacts());
		assertEquals(java.util.Arrays.asList("alice@example.com|1"), data("email_v2", "data1", "data2"));
		// The removed NOTE also removes its data row.
		assertEquals(new ArrayList<String>(), data("note", "data1"));
		// The unchanged numbers are neither lost nor doubled.
		assertEquals(3, data("phone_v2", "data1").size());
	}
}
