package org.dmfs.webcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQlite Database Helper for the webcal elements
 */
final class WebCalDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Create a helper object for the webcal database.
	 */
	WebCalDatabaseHelper(Context context)
	{
		// Schema version 2. Raising it requires a matching step in onUpgrade.
		super(context, "WebCalDatabase.db", null, 2);
	}

	/**
	 * Creates the webcals table and its uri index.
	 * 
	 * @param db
	 *            The database.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		// New installs get the full version 2 schema, including managed, so onUpgrade only has to
		// handle older databases.
		db.execSQL("CREATE TABLE webcals (" + //
				" _id INTEGER PRIMARY KEY AUTOINCREMENT," + //
				"account_name TEXT," + //
				"account_type TEXT," + //
				"uri TEXT," + //
				"data_file TEXT," + //
				"display_name TEXT," + //
				"data_file_etag TEXT," + //
				"last_download INTEGER," + //
				"last_head INTEGER," + //
				"expiry_time INTEGER," + //
				"refresh_rate INTEGER," + //
				"managed INTEGER" + //
				");");

		// The unique index allows one row per feed URI; inserting a duplicate uri fails.
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON webcals (" + //
				" uri " + //
				")");
	}

	/**
	 * Called when the database must be upgraded. Adds the managed column when upgrading from version 1.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 2)
		{
			// Version 1 tables lack only this column; existing rows get NULL for managed.
			db.execSQL("alter table webcals add column managed INTEGER;");
		}
	}
}
