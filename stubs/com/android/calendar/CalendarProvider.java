/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric lacks. SQLite-backed, with only the URIs, columns and
 * sync-adapter rules that the app's code uses: calendars, events, reminders, attendees, extended properties and the instances of a time range.
 */
package com.android.calendar;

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
 * A SQLite-backed calendar provider. Writes of a sync adapter (<code>caller_is_syncadapter=true</code>) keep the given <code>dirty</code> value and
 * delete rows for real; other writes mark the event dirty and only flag deleted events.
 */
public class CalendarProvider extends ContentProvider
{
	public final static String AUTHORITY = "com.android.calendar";

	private final static String[] EVENT_TABLES = { "reminders", "attendees", "extendedproperties" };

	private SQLiteOpenHelper helper;


	/**
	 * Registers this stand-in with Robolectric.
	 */
	public static void register()
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.name = CalendarProvider.class.getName();
		info.packageName = "com.android.providers.calendar";
		// installed, as on a device: the package manager knows it by its label
		info.nonLocalizedLabel = "Calendar";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		Robolectric.buildContentProvider(CalendarProvider.class).create(info);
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
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, ownerAccount TEXT, "
					+ "_sync_id TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER DEFAULT 1, "
					+ "sync_events INTEGER DEFAULT 1, cal_sync1 TEXT, cal_sync2 TEXT, dirty INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT, original_sync_id TEXT, "
					+ "sync_data1 TEXT, sync_data2 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, duration TEXT, "
					+ "eventTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, lastDate INTEGER, title TEXT, "
					+ "description TEXT, eventLocation TEXT, organizer TEXT, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0, "
					+ "selfAttendeeStatus INTEGER DEFAULT 0, eventStatus INTEGER, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, "
					+ "originalInstanceTime INTEGER, originalAllDay INTEGER, customAppPackage TEXT, customAppUri TEXT, eventColor INTEGER)");
				db.execSQL("CREATE VIEW events_view AS SELECT events.*, calendars.account_name AS account_name, calendars.account_type AS account_type "
					+ "FROM events JOIN calendars ON events.calendar_id = calendars._id");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
				db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
					+ "attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER)");
				db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, value TEXT)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	/**
	 * The parts of a request URI: the table, an optional row id and the selection that restricts rows to the account.
	 */
	private final static class Target
	{
		String table;
		long id = -1;
		boolean syncAdapter;
		String accountSelection;
		String[] accountArgs;
		long[] range;
	}


	private Target target(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty())
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		Target target = new Target();
		target.table = segments.get(0);
		target.syncAdapter = "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
		if ("instances".equals(target.table))
		{
			if (segments.size() != 4 || !"when".equals(segments.get(1)))
			{
				throw new IllegalArgumentException("unknown uri " + uri);
			}
			target.range = new long[] { Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)) };
		}
		else if (!"calendars".equals(target.table) && !"events".equals(target.table) && !isEventTable(target.table))
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		else if (segments.size() == 2)
		{
			target.id = Long.parseLong(segments.get(1));
		}
		String accountName = uri.getQueryParameter("account_name");
		String accountType = uri.getQueryParameter("account_type");
		if (accountName != null && accountType != null)
		{
			target.accountArgs = new String[] { accountName, accountType };
			String calendars = "SELECT _id FROM calendars WHERE account_name=? AND account_type=?";
			if ("calendars".equals(target.table))
			{
				target.accountSelection = "account_name=? AND account_type=?";
			}
			else if ("events".equals(target.table) || "instances".equals(target.table))
			{
				target.accountSelection = "calendar_id IN (" + calendars + ")";
			}
			else
			{
				target.accountSelection = "event_id IN (SELECT _id FROM events WHERE calendar_id IN (" + calendars + "))";
			}
		}
		return target;
	}


	private static boolean isEventTable(String table)
	{
		for (String t : EVENT_TABLES)
		{
			if (t.equals(table))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Joins the selection of the request with the id and account selection of the target. The arguments of the request come first.
	 */
	private static String selection(Target target, String selection)
	{
		StringBuilder sb = new StringBuilder();
		if (selection != null && selection.length() > 0)
		{
			sb.append('(').append(selection).append(')');
		}
		if (target.id != -1)
		{
			sb.append(sb.length() > 0 ? " AND " : "").append("_id=").append(target.id);
		}
		if (target.accountSelection != null)
		{
			sb.append(sb.length() > 0 ? " AND " : "").append(target.accountSelection);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}


	private static String[] args(Target target, String[] selectionArgs)
	{
		String[] first = selectionArgs == null ? new String[0] : selectionArgs;
		if (target.accountArgs == null)
		{
			return first;
		}
		String[] result = new String[first.length + target.accountArgs.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(target.accountArgs, 0, result, first.length, target.accountArgs.length);
		return result;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Target target = target(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (target.range != null)
		{
			// instances: each event that overlaps the range; a recurring event counts as long as it has no end before the range
			String instances = "SELECT _id, _id AS event_id, calendar_id, original_sync_id, dtstart AS begin, dtend AS \"end\" FROM events WHERE deleted=0 AND dtstart<"
				+ target.range[1] + " AND (COALESCE(dtend, dtstart)>=" + target.range[0] + " OR (rrule IS NOT NULL AND (lastDate IS NULL OR lastDate>="
				+ target.range[0] + ")))";
			String sql = "SELECT " + columns(projection) + " FROM (" + instances + ")";
			String where = selection(target, selection);
			// Android's calendar provider expands a recurring event into one row per occurrence
			// and lets the projection name event columns. Here each matching event gives a single
			// row, whose _id is the event id and whose begin and end are its dtstart and dtend,
			// and only these six columns can be selected.
			return db.rawQuery(sql + (where == null ? "" : " WHERE " + where) + (sortOrder == null ? "" : " ORDER BY " + sortOrder),
				args(target, selectionArgs));
		}
		String table = "events".equals(target.table) ? "events_view" : target.table;
		return db.query(table, projection, selection(target, selection), args(target, selectionArgs), null, null, sortOrder);
	}


	private static String columns(String[] projection)
	{
		if (projection == null)
		{
			return "*";
		}
		StringBuilder sb = new StringBuilder();
		for (String column : projection)
		{
			sb.append(sb.length() > 0 ? ", " : "").append(column);
		}
		return sb.toString();
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Target target = target(uri);
		if (target.range != null || target.id != -1)
		{
			throw new IllegalArgumentException("can't insert into " + uri);
		}
		ContentValues v = new ContentValues(values);
		if ("events".equals(target.table) && !target.syncAdapter)
		{
			v.put("dirty", 1);
		}
		long id = helper.getWritableDatabase().insertOrThrow(target.table, null, v);
		if (isEventTable(target.table) && !target.syncAdapter)
		{
			markEventDirty(v.getAsLong("event_id"));
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Target target = target(uri);
		if (target.range != null)
		{
			throw new IllegalArgumentException("can't update " + uri);
		}
		ContentValues v = new ContentValues(values);
		if ("events".equals(target.table) && !target.syncAdapter)
		{
			v.put("dirty", 1);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = selection(target, selection);
		String[] whereArgs = args(target, selectionArgs);
		if (isEventTable(target.table) && !target.syncAdapter)
		{
			markParentsDirty(db, target.table, where, whereArgs);
		}
		return db.update(target.table, v, where, whereArgs);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Target target = target(uri);
		if (target.range != null)
		{
			throw new IllegalArgumentException("can't delete " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = selection(target, selection);
		String[] whereArgs = args(target, selectionArgs);
		if ("events".equals(target.table) && !target.syncAdapter)
		{
			// a user's delete only flags the event, the sync adapter removes it after it has been deleted on the server
			ContentValues v = new ContentValues();
			v.put("deleted", 1);
			v.put("dirty", 1);
			return db.update("events", v, where, whereArgs);
		}
		if (isEventTable(target.table) && !target.syncAdapter)
		{
			markParentsDirty(db, target.table, where, whereArgs);
		}
		if ("calendars".equals(target.table))
		{
			deleteEvents(db, "calendar_id", "SELECT _id FROM calendars" + (where == null ? "" : " WHERE " + where), whereArgs);
		}
		else if ("events".equals(target.table))
		{
			return deleteEvents(db, "_id", "SELECT _id FROM events" + (where == null ? "" : " WHERE " + where), whereArgs);
		}
		return db.delete(target.table, where, whereArgs);
	}


	/**
	 * Delete the events selected by the given column and sub query together with their reminders, attendees and extended properties.
	 */
	private int deleteEvents(SQLiteDatabase db, String column, String subQuery, String[] args)
	{
		String events = "SELECT _id FROM events WHERE " + column + " IN (" + subQuery + ")";
		for (String t : EVENT_TABLES)
		{
			db.delete(t, "event_id IN (" + events + ")", args);
		}
		return db.delete("events", column + " IN (" + subQuery + ")", args);
	}


	private void markParentsDirty(SQLiteDatabase db, String table, String where, String[] whereArgs)
	{
		db.execSQL("UPDATE events SET dirty=1 WHERE _id IN (SELECT event_id FROM " + table + (where == null ? "" : " WHERE " + where) + ")", whereArgs);
	}


	private void markEventDirty(Long eventId)
	{
		if (eventId != null)
		{
			ContentValues v = new ContentValues();
			v.put("dirty", 1);
			helper.getWritableDatabase().update("events", v, "_id=?", new String[] { eventId.toString() });
		}
	}


	@Override
	public String getType(Uri uri)
	{
		// Gives null for every URI, where Android's calendar provider returns a MIME type for its
		// event URIs.
		return null;
	}
}
