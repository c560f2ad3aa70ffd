/*
 * Runs one end-to-end photo sync against a local Radicale address book and a loopback HTTP server.
 * The server sends a generated JPEG at one path and a 404 at another. Three cards go up first: one
 * with a photo URL, one with a URL that fails, and one with an inline base64 photo. A contact sync
 * then starts the photo service, and the test polls the contacts data until no photo row has its
 * data_sync3 flag set. It then checks the stored bytes against the MD5 digest in data_sync1. A
 * second photo run, a local edit and another contact sync follow, in that order.
 */
package org.dmfs.carddav.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.security.CertificateUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.contacts.ContactsProvider;
import com.sun.net.httpserver.HttpServer;


/**
 * A contact whose vCard gives a photo URL gets the photo: after the contact sync the photo sync service downloads it from a loopback server, stores
 * it in the contact and keeps its digest, a failing URL beside it included, so the next photo sync fetches nothing again; the URL stays in the vCard
 * when the contact is edited.
 */
@RunWith(HttpClientTestRunner.class)
public class PhotoSyncTest
{
	/**
	 * Loopback server for the photo URLs; it binds port 0, so the system picks a free port, and
	 * the URL is built from getAddress after start.
	 */
	private HttpServer server;
	/**
	 * Address book server that holds the three cards; its baseUrl serves both as the account URL
	 * and as the CardDAV client's base.
	 */
	private Radicale radicale;


	@After
	public void stopServer()
	{
		// A delay of 0 stops the server without waiting for exchanges that are still running.
		server.stop(0);
		radicale.stop();
	}


	@Test
	public void downloadsThePhotoIntoTheContact() throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A fresh 64 by 48 RGB image written as JPEG gives real image bytes; the same bytes are
		// served at the good URL and encoded inline in the third card.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		final byte[] photo = jpeg.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Counts requests to the good URL; the handler thread updates it, so it is atomic, and the
		// test expects exactly 1 at the end.
		final java.util.concurrent.atomic.AtomicInteger downloads = new java.util.concurrent.atomic.AtomicInteger();
		// A length of -1 sends no body, so the second card's URL fails with a plain 404.
		server.createContext("/photos/gone.jpg", exchange -> exchange.sendResponseHeaders(404, -1));
		server.createContext("/photos/carol.jpg", exchange -> {
			downloads.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			// The declared length is photo.length, which must match the bytes written just below.
			exchange.sendResponseHeaders(200, photo.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(photo);
			}
		});
		server.start();
		// The URL is known only after start, because the port is chosen at bind time; the stored
		// photo row is later looked up by this exact string in data_sync2, and the PHOTO property
		// must keep it.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos/carol.jpg";
		radicale = new Radicale("bob:pw");
		radicale.mkaddressbook("/bob/contacts/", "bob", "pw", "Contacts");
		// Radicale answers 201 for a newly created resource; the PHOTO;VALUE=uri line is what
		// gives this contact a photo to download.
		assertEquals(201, radicale.request("PUT", "/bob/contacts/carol.vcf", "bob", "pw", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carol-1\r\n"
			+ "FN:Carol Example\r\nN:Example;Carol;;;\r\nPHOTO;VALUE=uri:" + url + "\r\nEND:VCARD\r\n", "text/vcard; charset=utf-8"));
		// beside it an inline photo and a photo URL that answers 404
		assertEquals(201, radicale.request("PUT", "/bob/contacts/dave.vcf", "bob", "pw", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:dave-1\r\n"
			+ "FN:Dave Example\r\nN:Example;Dave;;;\r\nPHOTO;VALUE=uri:" + url.replace("carol", "gone") + "\r\nEND:VCARD\r\n", "text/vcard; charset=utf-8"));
		assertEquals(201, radicale.request("PUT", "/bob/contacts/erin.vcf", "bob", "pw", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:erin-1\r\n"
			+ "FN:Erin Example\r\nN:Example;Erin;;;\r\nPHOTO;ENCODING=b;TYPE=JPEG:" + java.util.Base64.getEncoder().encodeToString(photo)
			+ "\r\nEND:VCARD\r\n", "text/vcard; charset=utf-8"));

		// The contacts provider is registered before the account is made and before any sync reads
		// or writes through the resolver.
		ContactsProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("bob", context.getString(R.string.account_type));
		shadowOf(accountManager).addAccount(account);
		// Stored as the account setup stores them; RO false makes the account writable, which the
		// edit at the end needs to reach the server.
		accountManager.setUserData(account, "URL", radicale.baseUrl + "/bob/contacts/");
		accountManager.setUserData(account, "USER", "bob");
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setUserData(account, "RO", "false");
		accountManager.setPassword(account, new UserCredentialsSecret(context, "bob", "pw", null).toString());
		SyncAdapter adapter = new SyncAdapter(context);
		// Calls performAccountSync directly, with the auth handler that the password auth method
		// builds for this account.
		adapter.performAccountSync(account, new Bundle(), "com.android.contacts",
			AuthMethod.get(context, "password:").createRequestForAccount(context, account).getAuthHandler(context));

		// the contact sync has started the photo sync
		ContentResolver resolver = context.getContentResolver();
		Uri data = Uri.parse("content://com.android.contacts/data");
		// Robolectric records started services without running them, so the photo service's intent
		// is taken from the shadow application and the service is built and started by hand.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand with flags 0 and start id 1.
		Robolectric.buildService(PhotoSyncService.class, started).create().startCommand(0, 1);

		// the flags are cleared, the failing URL among them
		for (int i = 0; i < 100 && flagged(resolver, data) > 0; ++i)
		{
			// Polls every 100 ms, at most 100 times (about 10 seconds), until flagged returns 0;
			// the assert below fails if any row is still flagged.
			Thread.sleep(100);
		}
		// Zero includes the row of the 404 URL, so a failed download also clears its flag.
		assertEquals(0, flagged(resolver, data));
		byte[] stored;
		String digest;
		// The first card's photo row is found by its URL in data_sync2; data15 holds the image
		// bytes and data_sync1 holds the digest.
		try (Cursor cursor = resolver.query(data, new String[] { "data15", "data_sync1" }, "mimetype = ? AND data_sync2 = ?", new String[] {
			"vnd.android.cursor.item/photo", url }, null))
		{
			assertTrue(cursor.moveToFirst());
			stored = cursor.getBlob(0);
			digest = cursor.getString(1);
		}
		assertTrue(stored != null && stored.length > 0);
		// The digest kept in the row must equal the hex MD5 of the bytes read back.
		assertEquals(CertificateUtils.toHex("", CertificateUtils.digest("MD5", stored)), digest);

		// the next photo sync fetches nothing again, and the failing URL made no error report
		new PhotoSyncThread(null, context, account).run();
		// The count stays at the 1 from the first run after the PhotoSyncThread run on this
		// thread.
		assertEquals(1, downloads.get());
		// An empty notification list means the 404 left no error report.
		assertTrue(shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		// the user edits the contact
		ContentValues name = new ContentValues();
		name.put("data1", "Carol Edited");
		// Exactly one name row has the old display name; the changed name goes up with the sync
		// that follows.
		assertEquals(1, resolver.update(data, name, "mimetype = ? AND data1 = ?", new String[] { "vnd.android.cursor.item/name", "Carol Example" }));
		adapter.performAccountSync(account, new Bundle(), "com.android.contacts",
			AuthMethod.get(context, "password:").createRequestForAccount(context, account).getAuthHandler(context));

		// A separate CardDAV client reads the card back from the server to see what the upload
		// wrote.
		CardDavClient client = new CardDavClient(radicale.baseUrl + "/bob/contacts/");
		client.setCredentials("bob", "pw");
		VCard card = client.fetchCard(radicale.baseUrl + "/bob/contacts/carol.vcf");
		assertEquals("Carol Edited", ((TextEntity) card.getEntity("FN")).getValue());
		// The uploaded card keeps the URL and its VALUE=uri parameter rather than the downloaded
		// image.
		assertEquals(url, ((TextEntity) card.getEntity("PHOTO")).getValue());
		assertEquals("uri", ((TextEntity) card.getEntity("PHOTO")).getParameter("VALUE"));
	}


	/**
	 * Counts photo data rows whose data_sync3 is 1, the flag the polling loop waits on.
	 */
	private static int flagged(ContentResolver resolver, Uri data)
	{
		try (Cursor cursor = resolver.query(data, new String[] { "_id" }, "mimetype = ? AND data_sync3 = 1", new String[] {
			"vnd.android.cursor.item/photo" }, null))
		{
			return cursor.getCount();
		}
	}
}
