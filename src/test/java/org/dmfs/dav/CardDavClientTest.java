/*
 * Runs CardDavClient against a local DAV server that is started once for the class, with one
 * address book made before any test. One test checks discovery: the listing maps the collection
 * URL to its display name, and the collection reports CardDAV support, the sync-collection report
 * and the write privilege. The other test takes one address book through create, update and
 * delete, with an incremental sync after each step that uses the token from the sync before.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.acl.PrivilegeNames;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.sync.SyncCollectionName;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * {@link CardDavClient} against Radicale: address book discovery and a sync-collection round trip.
 */
@RunWith(HttpClientTestRunner.class)
public class CardDavClientTest
{
	/**
	 * Shared by both tests, so cards made by one test are still in the book when the other runs.
	 */
	private static Radicale radicale;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = new Radicale("bob:pw");
		radicale.mkaddressbook("/bob/contacts/", "bob", "pw", "Contacts");
	}


	@AfterClass
	public static void stopServer()
	{
		radicale.stop();
	}


	@Before
	public void setUp()
	{
		VCard.initialize();
	}


	private static CardDavClient client(String path)
	{
		CardDavClient client = new CardDavClient(radicale.baseUrl + path);
		client.setCredentials("bob", "pw");
		return client;
	}


	private static List<String> list(Iterator<?> iterator)
	{
		List<String> result = new ArrayList<String>();
		while (iterator.hasNext())
		{
			// The client's iterators hold URL strings; any other element would fail here with a
			// ClassCastException.
			result.add((String) iterator.next());
		}
		return result;
	}


	@Test
	public void testFindsAddressbook() throws Exception
	{
		CardDavClient client = client("/");
		Map addressbooks = client.getAddressbooks("/bob/");
		assertEquals("Contacts", addressbooks.get(radicale.baseUrl + "/bob/contacts/"));
		assertTrue(client("/bob/contacts/").isCardDavServer());

		CardDavAddressbookResource info = client("/bob/contacts/").getAddressbookInfo();
		assertEquals("Contacts", info.getDisplayName());
		assertTrue(info.supportsReport(SyncCollectionName.syncCollectionName));
		assertTrue(info.supportsPrivilegeName(PrivilegeNames.write));
	}


	@Test
	public void testSyncRoundTrip() throws Exception
	{
		CardDavClient client = client("/bob/contacts/");
		// An empty token makes an initial sync, and the fresh book lists no changes.
		client.sync("");
		String token = client.getNewSyncToken();
		assertTrue(list(client.getChangedUrls()).isEmpty());

		String url = radicale.baseUrl + "/bob/contacts/c1.vcf";
		String created = client.createCard("c1.vcf", vcard("c1", "Ann"));
		// c2 is stored with a raw request that bypasses the client, so the next sync has to report
		// a card the client did not write.
		radicale.request("PUT", "/bob/contacts/c2.vcf", "bob", "pw", card("c2", "Ben"), "text/vcard");
		client.sync(token);
		token = client.getNewSyncToken();
		assertEquals(2, list(client.getModifiedUrls()).size());
		client.multiget(list(client.getModifiedUrls()));
		assertEquals(2, client.parsedCards.size());
		String etag = client.getCachedEtag(url);
		// the ETag of the upload is the one the sync lists
		assertEquals(created, etag);
		assertEquals(etag, client.fetchCard(url).getEtag());

		// The update sends the cached ETag, and the next sync lists only c1, now with a new ETag.
		client.updateCard("c1.vcf", etag, vcard("c1", "Anne"));
		client.sync(token);
		token = client.getNewSyncToken();
		assertEquals(List.of(url), list(client.getModifiedUrls()));
		assertFalse(etag.equals(client.getCachedEtag(url)));

		client.deleteCard(url);
		client.sync(token);
		assertEquals(List.of(url), list(client.getDeletedUrls()));
		assertTrue(list(client.getModifiedUrls()).isEmpty());
	}


	private static MimeDirEntity vcard(String uid, String name) throws Exception
	{
		return EntityFactory.readEntity(new MimeDirParser(new ByteArrayInputStream(card(uid, name).getBytes("UTF-8")), "UTF-8", 0), 0);
	}


	static String card(String uid, String name)
	{
		// Builds a minimal vCard 3.0 with CRLF line ends. For example, card("c1", "Ann") gives
		// UID:c1, FN:Ann and N:Ann;;;;, so the name fills the family field and the other four
		// fields stay empty.
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEND:VCARD\r\n";
	}
}
