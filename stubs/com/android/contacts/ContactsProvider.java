/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric lacks. SQLite-backed, with only the URIs, columns and
 * sync-adapter rules that the app's code uses: raw contacts, data, groups, settings, raw contact entities, contacts, aggregation exceptions and the
 * display photo of a raw contact.
 */
package com.android.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * A SQLite-backed contacts provider. Writes of a sync adapter (<code>caller_is_syncadapter=true</code>) keep the given <code>dirty</code> value and
 * delete rows for real; other writes mark the raw contact (or group) dirty and only flag deleted rows. Any change of a raw contact or its data raises
 * the raw contact's <code>version</code>. Rows of the tables are filtered by the query parameters <code>account_name</code> and <code>account_type</code>.
 */
public class ContactsProvider extends ContentProvider
{
	public final static String AUTHORITY = "com.android.contacts";

	private final static String SYNC_COLUMNS = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0";

	private SQLiteOpenHelper helper;


	/**
	 * Registers a new, empty instance of the provider in Robolectric.
	 */
	public static void register()
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.name = ContactsProvider.class.getName();
		info.packageName = "com.android.providers.contacts";
		// installed, as on a device: the package manager knows it by its label
		info.nonLocalizedLabel = "Contacts";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		Robolectric.buildContentProvider(ContactsProvider.class).create(info);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
	}


	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				StringBuilder data = new StringBuilder();
				for (int i = 1; i <= 15; ++i)
				{
					data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
				}
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, "
					+ "sourceid TEXT, version INTEGER DEFAULT 1, aggregation_mode INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, "
					+ "is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT"
					+ data + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, title TEXT, sourceid TEXT, "
					+ "notes TEXT, group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, " + SYNC_COLUMNS + ")");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, "
					+ "UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
				db.execSQL("CREATE TABLE photos (raw_contact_id INTEGER PRIMARY KEY, path TEXT)");
				db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id, raw_contacts.account_name AS account_name, "
					+ "raw_contacts.account_type AS account_type, raw_contacts.sourceid AS sourceid, raw_contacts.deleted AS deleted, "
					+ "raw_contacts.dirty AS dirty FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
				db.execSQL("CREATE VIEW raw_contact_entities AS SELECT raw_contacts._id AS _id, raw_contacts.contact_id AS contact_id, "
					+ "raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, raw_contacts.sourceid AS sourceid, "
					+ "raw_contacts.version AS version, raw_contacts.dirty AS dirty, raw_contacts.deleted AS deleted, raw_contacts.aggregation_mode AS "
					+ "aggregation_mode, raw_contacts.sync1 AS sync1, raw_contacts.sync2 AS sync2, raw_contacts.sync3 AS sync3, raw_contacts.sync4 AS sync4, "
					+ "data._id AS data_id, data.mimetype, data.is_primary, data.is_super_primary, data.data_version, data.data_sync1, data.data_sync2, "
					+ "data.data_sync3, data.data_sync4" + data.toString().replaceAll(" (TEXT|BLOB)", "").replace(", data", ", data.data")
					+ " FROM raw_contacts JOIN data ON data.raw_contact_id = raw_contacts._id");
				db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, (SELECT data1 FROM data WHERE data.raw_contact_id = raw_contacts._id AND "
					+ "mimetype = 'vnd.android.cursor.item/name') AS display_name, NULL AS photo_thumbnail_uri FROM raw_contacts WHERE deleted = 0 "
					+ "GROUP BY contact_id");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	/**
	 * The table of a URI and the row id it names (or -1).
	 */
	private static String[] match(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		String table = segments.isEmpty() ? "" : segments.get(0);
		if (!"raw_contacts".equals(table) && !"data".equals(table) && !"groups".equals(table) && !"settings".equals(table)
			&& !"raw_contact_entities".equals(table) && !"contacts".equals(table) && !"aggregation_exceptions".equals(table))
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		return new String[] { table, segments.size() > 1 ? segments.get(1) : null, segments.size() > 2 ? segments.get(2) : null };
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
	}


	/**
	 * Adds the row id and the account query parameters of a URI to a selection.
	 */
	private static String where(Uri uri, String id, String idColumn, String selection, List<String> args, String[] selectionArgs)
	{
		StringBuilder result = new StringBuilder(selection == null ? "1" : "(" + selection + ")");
		if (selectionArgs != null)
		{
			for (String arg : selectionArgs)
			{
				args.add(arg);
			}
		}
		if (id != null)
		{
			result.append(" AND ").append(idColumn).append(" = ?");
			args.add(id);
		}
		for (String column : new String[] { "account_name", "account_type" })
		{
			String value = uri.getQueryParameter(column);
			if (value != null)
			{
				result.append(" AND ").append(column).append(" = ?");
				args.add(value);
			}
		}
		return result.toString();
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String[] match = match(uri);
		String table = "data".equals(match[0]) ? "data_view" : match[0];
		if ("contacts".equals(table) && "photo".equals(match[2]))
		{
			// the photo of a contact: the photo data row of one of its raw contacts
			table = "data_view";
			selection = "contact_id = " + Long.parseLong(match[1]) + " AND mimetype = 'vnd.android.cursor.item/photo'";
			match[1] = null;
			selectionArgs = null;
		}
		List<String> args = new ArrayList<String>();
		String sel = where(uri, match[1], "_id", selection, args, selectionArgs);
		Cursor cursor = helper.getReadableDatabase().query(table, projection, sel, args.toArray(new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = match(uri)[0];
		SQLiteDatabase db = helper.getWritableDatabase();
		values = new ContentValues(values);
		boolean syncAdapter = isSyncAdapter(uri);
		if (("raw_contacts".equals(table) || "groups".equals(table)) && !syncAdapter)
		{
			values.put("dirty", 1);
		}
		long id = db.insertOrThrow(table, null, values);
		if ("raw_contacts".equals(table) && !values.containsKey("contact_id"))
		{
			// no aggregation: each raw contact is a contact of its own
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
		}
		else if ("data".equals(table))
		{
			touch(db, "_id = ?", new String[] { values.getAsString("raw_contact_id") }, syncAdapter);
		}
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
	}


	/**
	 * Raises the version of the selected raw contacts and, unless a sync adapter is the caller, marks them dirty.
	 */
	private static void touch(SQLiteDatabase db, String selection, String[] args, boolean syncAdapter)
	{
		db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1") + " WHERE " + selection, args);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String[] match = match(uri);
		String table = match[0];
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean syncAdapter = isSyncAdapter(uri);
		if ("aggregation_exceptions".equals(table))
		{
			// type 1 (keep together): raw contact 1 joins the contact of raw contact 2
			if (values.getAsInteger("type") == 1)
			{
				db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
					new Object[] { values.getAsLong("raw_contact_id2"), values.getAsLong("raw_contact_id1") });
			}
			return 1;
		}
		List<String> args = new ArrayList<String>();
		String sel = where(uri, match[1], "_id", selection, args, selectionArgs);
		String[] argArray = args.toArray(new String[0]);
		if ("data".equals(table))
		{
			String rows = "_id IN (SELECT raw_contact_id FROM data_view WHERE " + sel + ")";
			touch(db, rows, argArray, syncAdapter);
			return db.update("data", values, "_id IN (SELECT _id FROM data_view WHERE " + sel + ")", argArray);
		}
		values = new ContentValues(values);
		if ("raw_contacts".equals(table) || "groups".equals(table))
		{
			if (!syncAdapter)
			{
				values.put("dirty", 1);
			}
			if ("raw_contacts".equals(table))
			{
				touch(db, sel, argArray, true);
			}
		}
		return db.update(table, values, sel, argArray);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String[] match = match(uri);
		String table = match[0];
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean syncAdapter = isSyncAdapter(uri);
		List<String> args = new ArrayList<String>();
		String sel = where(uri, match[1], "_id", selection, args, selectionArgs);
		String[] argArray = args.toArray(new String[0]);
		if ("data".equals(table))
		{
			touch(db, "_id IN (SELECT raw_contact_id FROM data_view WHERE " + sel + ")", argArray, syncAdapter);
			return db.delete("data", "_id IN (SELECT _id FROM data_view WHERE " + sel + ")", argArray);
		}
		if (("raw_contacts".equals(table) || "groups".equals(table)) && !syncAdapter)
		{
			// the sync adapter removes the row after it removed it on the server
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			values.put("dirty", 1);
			return db.update(table, values, sel, argArray);
		}
		if ("raw_contacts".equals(table))
		{
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + sel + ")", argArray);
			db.delete("photos", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + sel + ")", argArray);
		}
		return db.delete(table, sel, argArray);
	}


	/**
	 * The display photo of a raw contact (<code>raw_contacts/#/display_photo</code>): mode "r" reads it, any other mode writes it. The one of a
	 * contact (<code>contacts/#/display_photo</code>) can be read.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		String[] match = match(uri);
		if (!"display_photo".equals(match[2]) || !"raw_contacts".equals(match[0]) && !("contacts".equals(match[0]) && "r".equals(mode)))
		{
			throw new FileNotFoundException(uri.toString());
		}
		long rawContactId = Long.parseLong(match[1]);
		if ("contacts".equals(match[0]))
		{
			// the photo of a contact is the one of its first raw contact that has one
			try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT photos.raw_contact_id FROM photos JOIN raw_contacts ON "
				+ "photos.raw_contact_id = raw_contacts._id WHERE contact_id = ? ORDER BY photos.raw_contact_id", new String[] { match[1] }))
			{
				if (!cursor.moveToFirst())
				{
					throw new FileNotFoundException(uri.toString());
				}
				rawContactId = cursor.getLong(0);
			}
		}
		File file = new File(getContext().getCacheDir(), "display_photo_" + rawContactId);
		if ("r".equals(mode))
		{
			if (!file.exists())
			{
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawContactId);
		values.put("path", file.getPath());
		helper.getWritableDatabase().insertWithOnConflict("photos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
	}
}
