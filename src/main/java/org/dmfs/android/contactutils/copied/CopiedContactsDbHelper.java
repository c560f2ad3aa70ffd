/*
 * Creates and upgrades the SQLite database named contact_utils_db, which holds the copied contacts
 * table. onCreate builds the table with a unique constraint on source raw id plus destination
 * account name and type, then adds six indexes whose SQL comes from createIndexSql. onUpgrade
 * drops the table and rebuilds it, so stored rows are discarded.
 */
package org.dmfs.android.contactutils.copied;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for the copied contacts database.
 * 
 */
public final class CopiedContactsDbHelper extends SQLiteOpenHelper
{
    private final static String CONTACT_UTILS_DB = "contact_utils_db";

    /**
     * SQLiteOpenHelper compares this with the stored version; raising it triggers onUpgrade, which
     * wipes every record.
     */
    private final static int DATABASE_VERSION = 1;


    public CopiedContactsDbHelper(Context context)
    {
        // The database file is opened or created by SQLiteOpenHelper only when a database is first
        // requested, which then calls onCreate or onUpgrade.
        super(context, CONTACT_UTILS_DB, null /* default cursor factory */, DATABASE_VERSION);
    }


    /*
     * Builds a CREATE INDEX statement for the given columns of the given table.
     */
    private final static String createIndexSql(String tableName, String... colums)
    {
        // colums[0] is read unconditionally below, so an empty column list must fail here.
        if (colums.length <= 0)
        {
            throw new RuntimeException();
        }

        StringBuffer buffer = new StringBuffer();
        // Column names are joined into the index name so indexes over different column lists get
        // distinct names, e.g. columns copied, initial_sync on copied_contacts give "CREATE INDEX
        // copied_contacts_copied_initial_sync_idx ON copied_contacts (copied, initial_sync);".
        buffer.append("CREATE INDEX ").append(tableName).append("_");
        int numColumns = colums.length;
        for (int i = 0; i < numColumns; ++i)
        {
            buffer.append(colums[i]);
            buffer.append("_");
        }
        buffer.append("idx ON ");
        buffer.append(tableName).append(" (");
        buffer.append(colums[0]);
        // The first column is appended without a separator, so each later one is prefixed with ",
        // ".
        for (int i = 1; i < numColumns; ++i)
        {
            buffer.append(", ").append(colums[i]);
        }
        buffer.append(");");

        return buffer.toString();
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // ON CONFLICT IGNORE makes a second insert for the same source raw id and destination
        // account do nothing instead of failing.
        db.execSQL("CREATE TABLE " + CopiedContact.TABLE + "(" + CopiedContact._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CopiedContact.SCR_RAW_ID
                + " UNSIGNED INTEGER, " + CopiedContact.SRC_CONTACT_ID + " UNSIGNED INTEGER, " + CopiedContact.SRC_RAW_VERSION + " UNSIGNED INTEGER, "
                + CopiedContact.SRC_ACCOUNT_NAME + " TEXT, " + CopiedContact.SRC_ACCOUNT_TYPE + " TEXT, " + CopiedContact.DEST_RAW_ID
                + " UNSIGNED INTEGER, " + CopiedContact.DEST_RAW_VERSION + " UNSIGNED INTEGER, " + CopiedContact.DEST_ACCOUNT_NAME + " TEXT, "
                + CopiedContact.DEST_ACCOUNT_TYPE + " TEXT, " + CopiedContact.MERGE_ID + " UNSIGNED INTEGER, " + CopiedContact.COPIED
                + " INTEGER DEFAULT 0, " + CopiedContact.INITIAL_SYNC + " INTEGER, " + CopiedContact.SHOULD_MERGE + " INTEGER, " + CopiedContact.OVERRIDE_PHOTO
                + " INTEGER" + " , CONSTRAINT record_constraint " + " UNIQUE ( " + CopiedContact.SCR_RAW_ID + ", " + CopiedContact.DEST_ACCOUNT_NAME + ", "
                + CopiedContact.DEST_ACCOUNT_TYPE + " ) ON CONFLICT IGNORE )");

        // index on destination raw ids
        db.execSQL(createIndexSql(CopiedContact.TABLE, CopiedContact.DEST_RAW_ID));

        // index on destination raw accounts
        db.execSQL(createIndexSql(CopiedContact.TABLE, CopiedContact.DEST_ACCOUNT_NAME, CopiedContact.DEST_ACCOUNT_TYPE));

        // index on destination raw accounts and source raw account
        db.execSQL(createIndexSql(CopiedContact.TABLE, CopiedContact.DEST_ACCOUNT_NAME, CopiedContact.SRC_ACCOUNT_NAME, CopiedContact.DEST_ACCOUNT_TYPE));

        // index on initial sync
        db.execSQL(createIndexSql(CopiedContact.TABLE, CopiedContact.COPIED, CopiedContact.INITIAL_SYNC));

        // index on copied status
        db.execSQL(createIndexSql(CopiedContact.TABLE, CopiedContact.COPIED));

        // index on copied, merge_id, dest_account_name, dest_account_type
        db.execSQL(createIndexSql(CopiedContact.TABLE, CopiedContact.COPIED, CopiedContact.MERGE_ID, CopiedContact.DEST_ACCOUNT_NAME,
                CopiedContact.DEST_ACCOUNT_TYPE));
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // No migration is done: every version change deletes all copy records before recreating
        // the schema.
        db.execSQL("DROP TABLE IF EXISTS " + CopiedContact.TABLE);
        onCreate(db);
    }
}
