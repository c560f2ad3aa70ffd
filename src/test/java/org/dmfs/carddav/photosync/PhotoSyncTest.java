package org.dmfs.carddav.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.security.CertificateUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.contacts.ContactsProvider;
import com.sun.net.httpserver.HttpServer;


/**
 * A contact whose vCard gave a photo URL gets the photo: the photo sync service downloads it from a loopback server, stores it in the contact
 * and keeps its digest.
 */
@RunWith(HttpClientTestRunner.class)
public class PhotoSyncTest
{
	private HttpServer server;


	@After
	public void stopServer()
	{
		server.stop(0);
	}


	@Test
	public void downloadsThePhotoIntoTheContact() throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		final byte[] photo = jpeg.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/photos/carol.jpg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, photo.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(photo);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		ContactsProvider.register();
		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account("bob", context.getString(R.string.account_type));
		shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "URL", base + "/bob/contacts/");
		accountManager.setUserData(account, "USER", "bob");
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setPassword(account, new UserCredentialsSecret(context, "bob", "pw", null).toString());

		// a contact as the sync leaves it: the photo row holds the URL and the "to download" flag
		ContentResolver resolver = context.getContentResolver();
		Uri rawContacts = Uri.parse("content://com.android.contacts/raw_contacts?caller_is_syncadapter=true");
		ContentValues contact = new ContentValues();
		contact.put("account_name", account.name);
		contact.put("account_type", account.type);
		contact.put("sourceid", "carol.vcf");
		long rawContactId = ContentUris.parseId(resolver.insert(rawContacts, contact));
		ContentValues row = new ContentValues();
		row.put("raw_contact_id", rawContactId);
		row.put("mimetype", "vnd.android.cursor.item/photo");
		row.put("data_sync2", base + "/photos/carol.jpg");
		row.put("data_sync3", 1);
		row.put("data_sync4", "image/jpeg");
		Uri data = Uri.parse("content://com.android.contacts/data");
		resolver.insert(data.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), row);

		// as the contact sync starts it
		PhotoSyncInitializer.initialize(context);
		PhotoSyncService.start(context, account);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(PhotoSyncService.class, started).create().startCommand(0, 1);

		byte[] stored = null;
		String digest = null;
		for (int i = 0; i < 100 && (digest == null || digest.isEmpty()); ++i)
		{
			Thread.sleep(100);
			try (Cursor cursor = resolver.query(data, new String[] { "data15", "data_sync1", "data_sync3" }, "mimetype = ?",
				new String[] { "vnd.android.cursor.item/photo" }, null))
			{
				assertTrue(cursor.moveToFirst());
				stored = cursor.getBlob(0);
				digest = cursor.getString(1);
				if (digest != null && !digest.isEmpty())
				{
					assertEquals(0, cursor.getInt(2));
				}
			}
		}
		assertTrue(stored != null && stored.length > 0);
		assertEquals(CertificateUtils.toHex("", CertificateUtils.digest("MD5", stored)), digest);
	}
}
