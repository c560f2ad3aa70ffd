/*
 * Stand-in for the tasks provider (authority org.dmfs.tasks) of a separate tasks app, which Robolectric lacks. SQLite-backed, with only the URIs,
 * columns and sync-adapter rules that the app's code uses: task lists and tasks.
 */
package org.dmfs.provider.tasks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * A SQLite-backed tasks provider. Writes of a sync adapter (<code>caller_is_syncadapter=true</code>) keep the given <code>_dirty</code> value and delete
 * rows for real; other writes mark the row dirty and only flag deleted tasks.
 */
public class TaskProvider extends ContentProvider
{
	public final static String AUTHORITY = "org.dmfs.tasks";

	private SQLiteOpenHelper helper;


	/**
	 * Registers this stand-in with Robolectric and with the package manager, where the task sync looks the provider up.
	 */
	public static void register()
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.name = TaskProvider.class.getName();
		info.packageName = "org.dmfs.tasks";
		// installed, as on a device: the package manager knows it by its label
		info.nonLocalizedLabel = "Tasks";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		Robolectric.buildContentProvider(TaskProvider.class).create(info);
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
				StringBuilder sync = new StringBuilder();
				for (int i = 1; i <= 8; ++i)
				{
					sync.append(", sync").append(i).append(" TEXT");
				}
				db.execSQL("CREATE TABLE tasklists (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, _sync_id TEXT, "
					+ "sync_version TEXT, list_name TEXT, list_color INTEGER, visible INTEGER DEFAULT 1, sync_enabled INTEGER DEFAULT 1, "
					+ "list_access_level INTEGER DEFAULT 0, list_owner TEXT, _dirty INTEGER DEFAULT 0" + sync + ")");
				db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, _sync_id TEXT, sync_version TEXT, "
					+ "_dirty INTEGER DEFAULT 0, _deleted INTEGER DEFAULT 0, original_instance_sync_id TEXT, original_instance_time INTEGER, "
					+ "original_instance_allday INTEGER, dtstart INTEGER, due INTEGER, duration TEXT, tz TEXT, is_allday INTEGER DEFAULT 0, created INTEGER, "
					+ "completed INTEGER, last_modified INTEGER, title TEXT, description TEXT, location TEXT, organizer TEXT, rrule TEXT, rdate TEXT, "
					+ "exdate TEXT, class INTEGER, priority INTEGER, percent_complete INTEGER, status INTEGER" + sync + ")");
				db.execSQL("CREATE VIEW tasks_view AS SELECT tasks.*, tasklists.account_name AS account_name, tasklists.account_type AS account_type "
					+ "FROM tasks JOIN tasklists ON tasks.list_id = tasklists._id");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isTasks(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 1 || segments.size() > 2 || !"tasks".equals(segments.get(0)) && !"tasklists".equals(segments.get(0)))
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		return "tasks".equals(segments.get(0));
	}


	/**
	 * Joins the selection of the request with the row id of the URI and the account of its query parameters.
	 */
	private static String selection(Uri uri, String selection)
	{
		StringBuilder sb = new StringBuilder();
		if (selection != null && selection.length() > 0)
		{
			sb.append('(').append(selection).append(')');
		}
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 2)
		{
			sb.append(sb.length() > 0 ? " AND " : "").append("_id=").append(Long.parseLong(segments.get(1)));
		}
		if (uri.getQueryParameter("account_name") != null && uri.getQueryParameter("account_type") != null)
		{
			sb.append(sb.length() > 0 ? " AND " : "").append(
				isTasks(uri) ? "list_id IN (SELECT _id FROM tasklists WHERE account_name=? AND account_type=?)" : "account_name=? AND account_type=?");
		}
		return sb.length() > 0 ? sb.toString() : null;
	}


	private static String[] args(Uri uri, String[] selectionArgs)
	{
		String[] first = selectionArgs == null ? new String[0] : selectionArgs;
		String accountName = uri.getQueryParameter("account_name");
		String accountType = uri.getQueryParameter("account_type");
		if (accountName == null || accountType == null)
		{
			return first;
		}
		String[] result = new String[first.length + 2];
		System.arraycopy(first, 0, result, 0, first.length);
		result[first.length] = accountName;
		result[first.length + 1] = accountType;
		return result;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return helper.getReadableDatabase().query(isTasks(uri) ? "tasks_view" : "tasklists", projection, selection(uri, selection), args(uri, selectionArgs),
			null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues v = new ContentValues(values);
		if (!isSyncAdapter(uri))
		{
			v.put("_dirty", 1);
		}
		long id = helper.getWritableDatabase().insertOrThrow(isTasks(uri) ? "tasks" : "tasklists", null, v);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		ContentValues v = new ContentValues(values);
		if (!isSyncAdapter(uri))
		{
			v.put("_dirty", 1);
		}
		return helper.getWritableDatabase().update(isTasks(uri) ? "tasks" : "tasklists", v, selection(uri, selection), args(uri, selectionArgs));
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = selection(uri, selection);
		String[] whereArgs = args(uri, selectionArgs);
		if (!isTasks(uri))
		{
			db.delete("tasks", "list_id IN (SELECT _id FROM tasklists" + (where == null ? "" : " WHERE " + where) + ")", whereArgs);
			return db.delete("tasklists", where, whereArgs);
		}
		if (!isSyncAdapter(uri))
		{
			// a user's delete only flags the task, the sync adapter removes it after it has been deleted on the server
			ContentValues v = new ContentValues();
			v.put("_deleted", 1);
			v.put("_dirty", 1);
			return db.update("tasks", v, where, whereArgs);
		}
		return db.delete("tasks", where, whereArgs);
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
