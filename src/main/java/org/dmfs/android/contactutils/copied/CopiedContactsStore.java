package org.dmfs.android.contactutils.copied;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.util.LongSparseArray;

import org.dmfs.android.contactutils.accounts.ContactAccounts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store keeps track of copied contacts
 * 
 */
public final class CopiedContactsStore
{
    /**
     * Stays null until open() is called; every method that uses it needs open() first.
     */
    SQLiteDatabase database;

    CopiedContactsDbHelper dbHelper;

    Context context;

    /**
     * readContact and linkRawContacts read cursors by position, so reordering this array breaks
     * them.
     */
    private final String[] columns = new String[] { CopiedContact._ID, CopiedContact.SCR_RAW_ID, CopiedContact.SRC_CONTACT_ID, CopiedContact.DEST_RAW_ID,
            CopiedContact.DEST_ACCOUNT_NAME, CopiedContact.DEST_ACCOUNT_TYPE, CopiedContact.SRC_ACCOUNT_NAME, CopiedContact.SRC_ACCOUNT_TYPE,
            CopiedContact.MERGE_ID, CopiedContact.SRC_RAW_VERSION, CopiedContact.OVERRIDE_PHOTO, CopiedContact.DEST_RAW_VERSION };


    public CopiedContactsStore(Context context)
    {
        this.dbHelper = new CopiedContactsDbHelper(context);
        this.context = context;
    }


    /**
     * Inserts a contact into the copied contacts store.
     * 
     * @param contactId
     *            the id of the contact.
     * @param rawContactId
     *            the raw contact id
     * @param rawContactAccount
     *            the accounts of the raw contact
     * @param destinationAcccount
     *            the destination account
     * @param mergeId
     *            if more than one contact use the same merge id then the contacts with the same merge id are merged
     * @param initialSync
     *            the initial sync flag
     * @param shouldMerge
     *            the should merge flag
     * @param overridePhoto
     *            the override photo flag
     * @return the id of the new record or -1 if a record for that raw contact and destination account exists already
     */
    private long insertCopiedContact(long contactId, long rawContactId, Account rawContactAccount, Account destinationAcccount, long mergeId,
            boolean initialSync, boolean shouldMerge, boolean overridePhoto)
    {
        ContentValues values = new ContentValues();
        if (rawContactAccount != null)
        {
            values.put(CopiedContact.SRC_ACCOUNT_NAME, rawContactAccount.name);
            values.put(CopiedContact.SRC_ACCOUNT_TYPE, rawContactAccount.type);
        }
        if (destinationAcccount != null)
        {
            values.put(CopiedContact.DEST_ACCOUNT_NAME, destinationAcccount.name);
            values.put(CopiedContact.DEST_ACCOUNT_TYPE, destinationAcccount.type);
        }
        values.put(CopiedContact.SRC_CONTACT_ID, contactId);
        values.put(CopiedContact.SCR_RAW_ID, rawContactId);
        values.put(CopiedContact.MERGE_ID, mergeId);
        values.put(CopiedContact.INITIAL_SYNC, initialSync);
        values.put(CopiedContact.SHOULD_MERGE, shouldMerge);
        values.put(CopiedContact.OVERRIDE_PHOTO, overridePhoto);
        // Returns -1 when the UNIQUE constraint ignores the row because one exists for this source
        // raw id and destination account.
        long id = database.insertWithOnConflict(CopiedContact.TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (id == -1)
        {
            // a record for that tuple exists already, reset the copied flag
            values.put(CopiedContact.COPIED, 0);
            StringBuilder selection = new StringBuilder();
            selection.append(CopiedContact.SCR_RAW_ID).append(" = ? ");
            selection.append(" AND ").append(CopiedContact.DEST_ACCOUNT_NAME).append(" = ? ");
            selection.append(" AND ").append(CopiedContact.DEST_ACCOUNT_TYPE).append(" = ?");
            // Overwrites the existing row with the new values and sets copied back to 0, so it is
            // pending again. The method still returns -1.
            database.update(CopiedContact.TABLE, values, selection.toString(), new String[] { String.valueOf(rawContactId), destinationAcccount.name,
                    destinationAcccount.type });
        }

        return id;
    }


    /**
     * Creates a new {@link CopiedContact} record from the currently selected row of the given {@link Cursor}.
     * 
     * @param cursor
     *            A {@link Cursor} pointing to the row to read from.
     * @return The new {@link CopiedContact} or null if the row could not be read.
     */
    public static CopiedContact readContact(Cursor cursor)
    {
        CopiedContact copiedContact = null;
        try
        {
            // Positions follow the columns array: 0 id, 1 src raw id, 2 src contact id, 3 dest raw
            // id, 4/5 dest account, 6/7 src account, 8 merge id, 9 src version, 10 override photo,
            // 11 dest version.
            copiedContact = new CopiedContact(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(9), cursor.isNull(3) ? null : cursor
                    .getLong(3), cursor.getString(6), cursor.getString(7), cursor.getString(4), cursor.getString(5), cursor.getInt(11), cursor.getLong(8),
                    cursor.getInt(10));
        }
        catch (Exception e)
        {
        }

        return copiedContact;
    }


    /**
     * Check if the given account is contained in the array of accounts.
     * 
     * @param account
     *            the account to look for
     * @param accounts
     *            accounts array
     * @return true if the account is in it or if it is null, the dummy account or has no type, false otherwise
     */
    private static boolean containsAccount(Account account, Account[] accounts)
    {
        // Null, dummy and typeless accounts count as present. getMissingAccounts therefore never
        // reports them.
        if (account != null && !ContactAccounts.dummyAccount.equals(account) && account.type != null)
        {
            if (accounts != null)
            {
                for (Account acc : accounts)
                {
                    if (account.name.equals(acc.name) && account.type.equals(acc.type))
                        return true;
                }
            }
            return false;
        }
        return true;
    }
    


    /**
     * Reset the initial sync flag for contacts of the given destination account.
     * 
     * @param account
     *            the destination account
     * @return the number of updated records
     */
    public int resetInitialSync(Account account)
    {
        // Clearing the flag makes these rows visible to countPending(false, ...) and
        // getUnsyncedContacts, which only take initial_sync = 0.
        ContentValues values = new ContentValues();
        values.put(CopiedContact.INITIAL_SYNC, false);
        return database.update(CopiedContact.TABLE, values, CopiedContact.DEST_ACCOUNT_NAME + " = ? AND " + CopiedContact.DEST_ACCOUNT_TYPE + " = ?",
                new String[] { account.name, account.type });
    }


    /**
     * Count the contacts that are to be copied.
     * 
     * @param initialSync
     *            whether to include pending initial sync operations.
     * @param mergedCount
     *            merge contacts that share the same merge id.
     * @return the contact count.
     */
    public int countPending(boolean initialSync, boolean mergedCount)
    {
        // When initialSync is true, all uncopied rows count. Otherwise rows still flagged for
        // initial sync are left out.
        String selection = initialSync ? CopiedContact.COPIED + " = 0 " : CopiedContact.COPIED + " = 0 AND " + CopiedContact.INITIAL_SYNC + " = 0";
        // Grouping by merge_id counts merge groups, not rows. For uncopied rows with merge ids 5,
        // 5 and 9, the result is 3 ungrouped and 2 grouped.
        String column = mergedCount ? CopiedContact.MERGE_ID : null;
        Cursor c = database.query(CopiedContact.TABLE, new String[] { CopiedContact._ID }, selection, null, column, null, null);
        int count = 0;
        if (c != null)
        {
            count = c.getCount();
            c.close();
        }

        return count;
    }


    /**
     * Open a writable connection to the database.
     */
    public void open()
    {
        this.database = dbHelper.getWritableDatabase();
    }


    /**
     * Mark the raw contact as copied.
     * 
     * @param rawContactId
     *            The id of the copied raw contact.
     * @param destinationAcccountName
     *            The account into which the contact was copied.
     * @param destinationAcccountType
     *            The account type of the destination account.
     * @param destinationId
     *            The id of the destination raw contact, may be null.
     * @param copied
     *            The sync status.
     * @param sourceVersion
     *            The version of the source raw contact to store, may be null.
     */
    public void markCopied(long rawContactId, String destinationAcccountName, String destinationAcccountType, Long destinationId, boolean copied,
            Integer sourceVersion)
    {
        ContentValues values = new ContentValues();
        values.put(CopiedContact.DEST_RAW_ID, destinationId);
        // copied may be false, which records the destination raw id while keeping the row pending.
        values.put(CopiedContact.COPIED, copied);
        if (sourceVersion != null)
            values.put(CopiedContact.SRC_RAW_VERSION, sourceVersion);

        StringBuilder selection = new StringBuilder();
        selection.append(CopiedContact.SCR_RAW_ID).append(" = ? AND ");
        selection.append(CopiedContact.DEST_ACCOUNT_NAME).append(" = ? AND ");
        selection.append(CopiedContact.DEST_ACCOUNT_TYPE).append(" = ? AND ");
        // Only pending rows are touched, so a row already marked copied keeps its values.
        selection.append(CopiedContact.COPIED).append(" = 0");

        database.update(CopiedContact.TABLE, values, selection.toString(), new String[] { String.valueOf(rawContactId), destinationAcccountName,
                destinationAcccountType });
    }


    /**
     * Adds records for the raw contacts that are associated to the given source accounts and the destination account.
     * 
     * @param sourceAccounts
     *            An array of one or more source accounts.
     * @param destinationAccount
     *            The destination account.
     * @param beStrict
     *            Whether raw contacts of the same contact share the merge id of the first one.
     * @param initialSync
     *            The initial sync flag.
     * @param shouldMerge
     *            The should merge flag.
     * @param overridePhoto
     *            The override photo flag.
     */
    public void copyRawContacts(Account[] sourceAccounts, Account destinationAccount, boolean beStrict, boolean initialSync, boolean shouldMerge,
            boolean overridePhoto)
    {
        /*
         * Create a selection
         */
        StringBuilder where = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>(sourceAccounts.length * 2);

        for (int i = 0; i < sourceAccounts.length; i++)
        {
            // A null or dummy source account matches raw contacts without an account type and adds
            // no selection arguments.
            if (sourceAccounts[i] == null || ContactAccounts.dummyAccount.equals(sourceAccounts[i]))
            {
                String template = RawContacts.ACCOUNT_TYPE + " IS NULL";
                where.append(String.format("(%s)", template));
            }
            else
            {
                String template = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
                where.append(String.format("(%s)", template));
                selectionArgs.add(sourceAccounts[i].name);
                selectionArgs.add(sourceAccounts[i].type);
            }
            // For a real account followed by null, the final selection reads "((account_name=? AND
            // account_type=?) OR (account_type IS NULL)) AND deleted = 0".
            if (i < sourceAccounts.length - 1)
                where.append(" OR ");
        }

        // group the account conditions so the deleted condition applies to all of them
        where.insert(0, "(").append(")");
        where.append(" AND ").append(RawContacts.DELETED).append(" = 0");
        final String[] projection2 = new String[] { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
                RawContacts.VERSION };
        // Sorting by contact id keeps raw contacts of one contact adjacent, which the merge id
        // logic below depends on.
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, projection2, where.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]), RawContacts.CONTACT_ID);

        /*
         * The id of the first raw contact of a contact is used as merge id.
         */
        if (c.moveToFirst())
        {
            // -1 matches no contact id, so the first row always starts a new merge id.
            long preContactId = -1;
            long rawContactId = -1;
            while (!c.isAfterLast())
            {
                String name = c.getString(2);
                String type = c.getString(3);
                long contactId = c.getLong(1);
                long id = c.getLong(0);

                /*
                 * only replace the merge id if the contact id changed or beStrict is false
                 */
                if (!(contactId == preContactId && beStrict))
                {
                    rawContactId = id;
                    preContactId = contactId;
                }

                // A source raw contact lacking name or type is stored with null source account
                // columns.
                if (name != null && type != null)
                {
                    insertCopiedContact(preContactId, id, new Account(c.getString(2), c.getString(3)), destinationAccount, rawContactId, initialSync,
                            shouldMerge, overridePhoto);
                }
                else
                {
                    insertCopiedContact(preContactId, id, null, destinationAccount, rawContactId, initialSync, shouldMerge, overridePhoto);
                }
                c.moveToNext();
            }
        }
        c.close();
    }


    public Account[] getDestAccounts(boolean onlyNotCopied)
    {
        // Grouping by name and type yields each destination account once.
        String selection = onlyNotCopied ? CopiedContact.COPIED + " = 0" : null;
        Cursor cursor = database.query(CopiedContact.TABLE, new String[] { CopiedContact.DEST_ACCOUNT_NAME, CopiedContact.DEST_ACCOUNT_TYPE }, selection, null,
                CopiedContact.DEST_ACCOUNT_NAME + ", " + CopiedContact.DEST_ACCOUNT_TYPE, null, null);
        Account[] accounts = null;
        // With no rows the result is null, not an empty array, so callers must check for null.
        if (cursor.moveToFirst())
        {
            accounts = new Account[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast())
            {
                if (cursor.isNull(0) || cursor.isNull(1))
                {
                    // A null entry stands for raw contacts kept without an account.
                    accounts[i++] = null; // one of the dest accounts equals the null account.
                }
                else
                {
                    accounts[i++] = new Account(cursor.getString(0), cursor.getString(1));
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return accounts;
    }
    

    public ArrayList<Account> getMissingAccounts(final boolean uncopiedOnly)
    {
        final Account[] destaccounts = getDestAccounts(uncopiedOnly);

        String selection = uncopiedOnly ? CopiedContact.COPIED + " = 0" : null;
        Cursor cursor = database.query(CopiedContact.TABLE, new String[] { CopiedContact.SRC_ACCOUNT_NAME, CopiedContact.SRC_ACCOUNT_TYPE }, selection, null, CopiedContact.SRC_ACCOUNT_NAME + ", " + CopiedContact.SRC_ACCOUNT_TYPE, null, null);
        Account[] sourceAccounts = null;
        if (cursor.moveToFirst())
        {
            sourceAccounts = new Account[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast())
            {
                if (cursor.isNull(0) || cursor.isNull(1))
                    sourceAccounts[i++] = null; // one of the source accounts equals the null account.
                else
                    sourceAccounts[i++] = new Account(cursor.getString(0), cursor.getString(1));
                cursor.moveToNext();
            }
        }
        cursor.close();

        // Sized for the worst case where every source and destination account is missing.
        int n = 0;

        if (destaccounts != null)
            n += destaccounts.length;
        if (sourceAccounts != null)
            n += sourceAccounts.length;

        ArrayList<Account> accounts = new ArrayList<Account>(n);
        AccountManager am = AccountManager.get(context);
        // Accounts absent from AccountManager are reported. Null entries are never added because
        // containsAccount treats them as present.
        Account[] acs = am.getAccounts();

        if (destaccounts != null)
        {
            for (Account acc : destaccounts)
            {
                if (!containsAccount(acc, acs))
                {
                    accounts.add(acc);
                }
            }
        }

        // An account used both as source and destination can appear twice in the result.
        if (sourceAccounts != null)
        {
            for (Account acc : sourceAccounts)
            {
                if (!containsAccount(acc, acs))
                {
                    accounts.add(acc);
                }
            }
        }

        return accounts;
    }


    /**
     * Close the database.
     */
    public void close()
    {
        database.close();
    }


    /**
     * Link copied raw contacts to the raw contacts of the given destination account that belong to the same contact.
     */
    public void linkRawContacts(Account destinationAccount)
    {
        String accountName = null;
        String accountType = null;
        
        // Null, dummy and typeless destinations are stored under the dummy account's name and type
        // in this store.
        if (destinationAccount == null || ContactAccounts.dummyAccount.equals(destinationAccount) || destinationAccount.type == null)
        {
            accountName = ContactAccounts.dummyAccount.name;
            accountType = ContactAccounts.dummyAccount.type;            
        }
        else
        {
            accountName = destinationAccount.name;
            accountType = destinationAccount.type;
        }

        /*
         * Map contact ids to raw ids on the destination account.
         */
        StringBuilder selection = new StringBuilder();
        final String[] destSelectionArgs;

        Cursor c;
        // The provider side matches such destinations with ACCOUNT_TYPE IS NULL, which takes no
        // arguments.
        if(destinationAccount != null && !ContactAccounts.dummyAccount.equals(destinationAccount) && destinationAccount.type != null)
        {
            destSelectionArgs = new String[] { destinationAccount.name, destinationAccount.type };
            selection.append(RawContacts.ACCOUNT_NAME).append(" = ? ");
            selection.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append(" = ?");
        }
        else
        {
            destSelectionArgs = null;
            selection.append(RawContacts.ACCOUNT_TYPE).append(" IS NULL");
        }
        c = context.getContentResolver().query(RawContacts.CONTENT_URI,
            new String[] { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.VERSION }.clone(),
            selection.toString() + " AND " + RawContacts.DELETED + " = 0",            
            destSelectionArgs, null);

        final LongSparseArray<Integer> destinationVersions = new LongSparseArray<Integer>(c.getCount());
        // Maps each contact id to all of its destination raw ids. One contact can aggregate
        // several raw contacts of the destination account.
        final Map<Long, List<Long>> destinationRawIdsMap =  new HashMap<Long, List<Long>>();
        while (c.moveToNext())
        {
            final long contactId = c.getLong(1);
            final long rawContactId = c.getLong(0);
            destinationVersions.put(rawContactId, c.getInt(2));
            if (destinationRawIdsMap.containsKey(contactId))
            {
                destinationRawIdsMap.get(contactId).add(rawContactId);
            }
            else
            {
                List<Long> ids = new ArrayList<Long>(1);
                ids.add(rawContactId);
                destinationRawIdsMap.put(c.getLong(1), ids);
            }
        }
        c.close();

        /*
         * Make sure we only get the id's of copied contacts that were copied to the current destination account, are not copied yet and which have no
         * dest_raw_id set yet.
         */
        selection = new StringBuilder();

        selection.append(CopiedContact.DEST_ACCOUNT_NAME).append(" = ? ");
        selection.append(" AND ");
        selection.append(CopiedContact.DEST_ACCOUNT_TYPE).append(" = ?");
        selection.append(" AND ").append(CopiedContact.COPIED).append(" = 0");
        selection.append(" AND ").append(CopiedContact.DEST_RAW_ID).append(" IS NULL");

        // this selection is built but not used for the query below
        new StringBuilder(CopiedContact.SHOULD_MERGE + " = 1 AND " + CopiedContact.DEST_RAW_ID + " IS NULL").append(" AND ").append(selection.toString())
                .toString();

        // Only pending rows of this destination without a destination raw id are linked.
        c = database.query(CopiedContact.TABLE, columns, selection.toString(), new String[] { accountName, accountType }, null, null, null);

        while (c.moveToNext())
        {
            final Long contactId = c.getLong(2);

            final Long srcRawId = c.getLong(1);
            // A hit means the source raw contact is aggregated into a contact that already has a
            // raw contact in the destination account.
            List<Long> destinationRawIds = destinationRawIdsMap.get(contactId);
            if (destinationRawIds != null)
            {
                // The first destination raw id goes into the existing row. It stays pending
                // because copied is false.
                markCopied(srcRawId, c.getString(4), c.getString(5), destinationRawIds.get(0), false, null);
                final int n = destinationRawIds.size();
                if (n > 1)
                {
                    /*
                     * Add a record for each further destination raw contact of the same contact.
                     */
                    for (int i = 1; i < n; i++)
                    {
                        // Each further destination raw contact gets its own row that reuses the
                        // source values and merge id, flagged for initial sync and merging.
                        final Long rawId = destinationRawIds.get(i);
                        int srcVersion = c.getInt(9);
                        String srcName = c.getString(6);
                        String srcType = c.getString(7);
                        String destName = c.getString(4);
                        String destType = c.getString(5);
                        long mergeId = c.getLong(8);
                        int version = (Integer) destinationVersions.get(rawId);

                        ContentValues values = new ContentValues();
                        values.put(CopiedContact.SRC_ACCOUNT_NAME, srcName);
                        values.put(CopiedContact.SRC_ACCOUNT_TYPE, srcType);
                        values.put(CopiedContact.DEST_ACCOUNT_NAME, destName);
                        values.put(CopiedContact.DEST_ACCOUNT_TYPE, destType);
                        values.put(CopiedContact.SRC_RAW_VERSION, srcVersion);
                        values.put(CopiedContact.SRC_CONTACT_ID, contactId);
                        values.put(CopiedContact.SCR_RAW_ID, srcRawId);
                        values.put(CopiedContact.MERGE_ID, mergeId);
                        values.put(CopiedContact.INITIAL_SYNC, true);
                        values.put(CopiedContact.SHOULD_MERGE, true);
                        values.put(CopiedContact.DEST_RAW_ID, rawId);
                        values.put(CopiedContact.DEST_RAW_VERSION, version);
                        database.insert(CopiedContact.TABLE, null, values);
                    }
                }
            }
        }
        c.close();
    }


    public Cursor getUnsyncedContacts()
    {
        // Rows are ordered by merge id so rows to be merged come out adjacent. The caller must
        // close the cursor and can read rows with readContact.
        Cursor c = database.query(CopiedContact.TABLE, columns, CopiedContact.COPIED + " = 0 AND " + CopiedContact.INITIAL_SYNC + " = 0", null, null, null,
                CopiedContact.MERGE_ID, null);

        return c;
    }


    /**
     * Cleans up the copied contacts database. Removes all orphan records without destination id and marks all records with destination id as copied.
     * 
     * @return the number of deleted and updated records
     */
    public int cleanup()
    {
        int count = 0;

        /*
         * Remove orphan records.
         */
        count += database.delete(CopiedContact.TABLE, CopiedContact.DEST_RAW_ID + " IS NULL", null);

        /*
         * Mark remaining records as copied.
         */
        ContentValues values = new ContentValues();
        values.put(CopiedContact.COPIED, 1);
        // The returned total adds deleted and updated rows. For example, 2 deleted plus 5 marked
        // gives 7.
        count += database.update(CopiedContact.TABLE, values, CopiedContact.DEST_RAW_ID + " IS NOT NULL AND " + CopiedContact.COPIED + " = 0 ", null);

        return count;
    }


    /**
     * Removes all records from the database that belong to accounts that do not exist.
     * 
     * @return the number of deleted records
     */
    public int deleteMissingAccounts()
    {
        int count = 0;

        // false covers copied and uncopied rows alike.
        final List<Account> missingAccounts = getMissingAccounts(false);

        for (Account acc : missingAccounts)
        {
            if (acc != null)
            {
                // Rows are matched on the destination or the source account columns.
                String template = "(" + CopiedContact.DEST_ACCOUNT_NAME + "=? AND " + CopiedContact.DEST_ACCOUNT_TYPE + "=?) OR ("
                        + CopiedContact.SRC_ACCOUNT_NAME + "=? AND " + CopiedContact.SRC_ACCOUNT_TYPE + "=?)";
                count += database.delete(CopiedContact.TABLE, String.format("(%s)", template), new String[] { acc.name, acc.type, acc.name, acc.type });
            }
        }

        return count;
    }

}
