package org.dmfs.android.contactutils.accounts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.android.contactutils.copied.CopiedContact;

/**
 * A helper class for loading and copying raw contact data.
 * 
 */
public final class RawContactData
{
    /**
     * Used for all queries of this instance. It is taken from the context passed to the
     * constructor.
     */
    private ContentResolver contentResolver;

    /**
     * The columns from {@link RawContactsEntity} that should be loaded.
     */
    public final static String[] dataColumns = {
            RawContactsEntity._ID,

            RawContactsEntity.MIMETYPE,

            RawContactsEntity.IS_PRIMARY,
            RawContactsEntity.IS_SUPER_PRIMARY,

            RawContactsEntity.DATA_VERSION,

            RawContactsEntity.DATA1,
            RawContactsEntity.DATA2,
            RawContactsEntity.DATA3,
            RawContactsEntity.DATA4,
            RawContactsEntity.DATA5,
            RawContactsEntity.DATA6,
            RawContactsEntity.DATA7,
            RawContactsEntity.DATA8,
            RawContactsEntity.DATA9,
            RawContactsEntity.DATA10,
            RawContactsEntity.DATA11,
            RawContactsEntity.DATA12,
            RawContactsEntity.DATA13,
            RawContactsEntity.DATA14,
            RawContactsEntity.DATA15 };

    /**
     * The columns of {@link #dataColumns} without {@link RawContactsEntity#IS_SUPER_PRIMARY}.
     */
    public final static String[] basicColumns = {
            RawContactsEntity._ID,

            RawContactsEntity.MIMETYPE,

            RawContactsEntity.IS_PRIMARY,

            RawContactsEntity.DATA_VERSION,

            RawContactsEntity.DATA1,
            RawContactsEntity.DATA2,
            RawContactsEntity.DATA3,
            RawContactsEntity.DATA4,
            RawContactsEntity.DATA5,
            RawContactsEntity.DATA6,
            RawContactsEntity.DATA7,
            RawContactsEntity.DATA8,
            RawContactsEntity.DATA9,
            RawContactsEntity.DATA10,
            RawContactsEntity.DATA11,
            RawContactsEntity.DATA12,
            RawContactsEntity.DATA13,
            RawContactsEntity.DATA14,
            RawContactsEntity.DATA15 };


    public RawContactData(Context context)
    {
        super();
        this.contentResolver = context.getContentResolver();
    }


    /**
     * Query all raw contact data for the given contacts.
     * 
     * @param contacts
     *            The contacts to fetch
     * @return A {@link Cursor}. Make sure to close it.
     */
    public final Cursor queryRawContactData(CopiedContact[] contacts)
    {
        // A null or empty array returns null instead of a cursor, so callers must check the
        // result.
        if (contacts != null && contacts.length > 0)
        {
            int numberOfContacts = contacts.length;
            // For two contacts this builds "( _id = ? OR _id = ? ) AND deleted = 0" with one
            // argument per srcRawId. In RawContactsEntity, _id is the raw contact id.
            StringBuilder selection = new StringBuilder("( ");
            String[] selectionArgs = new String[numberOfContacts];
            for (int i = 0; i < numberOfContacts; i++)
            {
                CopiedContact contact = contacts[i];
                selection.append(RawContactsEntity._ID + " = ? ");
                if (i != numberOfContacts - 1)
                {
                    selection.append(" OR ");
                }
                selectionArgs[i] = String.valueOf(contact.srcRawId);
            }
            selection.append(" ) AND " + RawContactsEntity.DELETED + " = 0");

            // Rows are ordered by DATA_ID, so data rows of different contacts may be interleaved.
            return contentResolver.query(RawContactsEntity.CONTENT_URI, RawContactData.dataColumns, selection.toString(), selectionArgs,
                    RawContactsEntity.DATA_ID);
        }
        else
        {
            return null;
        }
    }


    /**
     * Get all raw contact data.
     * 
     * @param rawContactId
     *            The _id of the raw contact.
     * @return A {@link Map} of the data rows by mime type.
     */
    public final Map<String, List<ContentValues>> getRawContactData(long rawContactId)
    {
        Map<String, List<ContentValues>> result = new HashMap<String, List<ContentValues>>();

        // The cursor indices below follow dataColumns: 1 is MIMETYPE and 5 to 19 are DATA1 to
        // DATA15. Reordering that array breaks this mapping. Unlike queryRawContactData, this
        // query has no deleted filter.
        Cursor c = contentResolver.query(RawContactsEntity.CONTENT_URI, RawContactData.dataColumns, RawContactsEntity._ID + " = " + rawContactId, null, null);

        while (c.moveToNext())
        {
            ContentValues values = new ContentValues();
            String mimeType = c.getString(1);
            values.put(RawContactsEntity.MIMETYPE, mimeType);
            values.put(RawContactsEntity.DATA1, c.getString(5));
            values.put(RawContactsEntity.DATA2, c.getString(6));
            values.put(RawContactsEntity.DATA3, c.getString(7));
            values.put(RawContactsEntity.DATA4, c.getString(8));
            values.put(RawContactsEntity.DATA5, c.getString(9));
            values.put(RawContactsEntity.DATA6, c.getString(10));
            values.put(RawContactsEntity.DATA7, c.getString(11));
            values.put(RawContactsEntity.DATA8, c.getString(12));
            values.put(RawContactsEntity.DATA9, c.getString(13));
            values.put(RawContactsEntity.DATA10, c.getString(14));
            values.put(RawContactsEntity.DATA11, c.getString(15));
            values.put(RawContactsEntity.DATA12, c.getString(16));
            values.put(RawContactsEntity.DATA13, c.getString(17));
            values.put(RawContactsEntity.DATA14, c.getString(18));
            // DATA15 of a photo row holds the photo blob (Photo.PHOTO). It is left out here, and
            // isNewData skips it too.
            if (!TextUtils.equals(mimeType, Photo.CONTENT_ITEM_TYPE))
            {
                // DATA15 is not loaded for photo rows
                values.put(RawContactsEntity.DATA15, c.getString(19));
            }

            // Rows are grouped by mime type. Each list keeps the rows in cursor order.
            if (result.containsKey(values.getAsString(RawContactsEntity.MIMETYPE)))
            {
                result.get(values.getAsString(RawContactsEntity.MIMETYPE)).add(values);
            }
            else
            {
                List<ContentValues> list = new ArrayList<ContentValues>();
                list.add(values);
                result.put(values.getAsString(RawContactsEntity.MIMETYPE), list);
            }
        }

        c.close();
        return result;
    }


    /**
     * Builds a new {@link RawContacts} INSERT operation and returns it.
     * 
     * @param contacts
     *            The {@link CopiedContact}s, the first one gives the destination account.
     * @return The new {@link ContentProviderOperation} or <code>null</code> if there are no contacts.
     */
    public final static ContentProviderOperation buildRawContactInsert(CopiedContact[] contacts)
    {
        // An empty or null array yields null rather than an operation.
        if (contacts != null && contacts.length > 0)
        {
            CopiedContact firstContact = contacts[0];

            // Only the first contact decides the destination account for the whole array.
            ContentValues values = new ContentValues(2);
            // if it isn't a local dummy account, use the destination account
            if (!(TextUtils.equals(ContactAccounts.dummyAccount.name, firstContact.destAccountName) && TextUtils.equals(ContactAccounts.dummyAccount.type,
                    firstContact.destAccountType)))
            {
                // For the dummy account no name or type is put, so the provider creates a raw
                // contact without an account.
                values.put(RawContacts.ACCOUNT_NAME, firstContact.destAccountName);
                values.put(RawContacts.ACCOUNT_TYPE, firstContact.destAccountType);
            }

            return ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(values).build();
        }
        else
        {
            return null;
        }
    }


    /**
     * Builds a new {@link ContentProviderOperation} that keeps two raw contacts aggregated.
     * 
     * @param destRawId
     *            The _id of the destination raw contact.
     * @param srcContactIdBackReference
     *            The index of the operation that inserted the other raw contact.
     * @return The new {@link ContentProviderOperation}.
     */
    public final static ContentProviderOperation buildAggregationException(long destRawId, int srcContactIdBackReference)
    {
        // RAW_CONTACT_ID1 comes from the result of the operation at srcContactIdBackReference, so
        // this must be applied in the same batch after that insert.
        ContentValues update = new ContentValues();
        update.put(AggregationExceptions.RAW_CONTACT_ID2, destRawId);
        update.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);

        return ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI).withValues(update)
                .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, srcContactIdBackReference).build();
    }


    /**
     * Build a new insert {@link ContentProviderOperation} for the given data row based on the current content of the given {@link Cursor}.
     * 
     * @param dataRow
     *            A cursor containing the row to insert.
     * @return A new insert {@link ContentProviderOperation} or <code>null</code> if the mime type maps to <code>null</code> in preDelete.
     */
    public final static ContentProviderOperation buildDataInsert(Cursor dataRow, Map<String, String> preDelete, Long destRawId, Integer srcContactIdBackReference)
    {
        ContentValues dataValues = new ContentValues(21);
        String mimeType = dataRow.getString(1);
        // preDelete maps a mime type to one column to leave out. A type mapped to null is not
        // inserted at all. A type that is absent has all its columns copied.
        boolean replace = preDelete.containsKey(mimeType);
        if (replace && preDelete.get(mimeType) == null)
        {
            // no column is given for this mime type, so the row is not inserted
            return null;
        }
        Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        // If destRawId is null, srcContactIdBackReference must not be null, because intValue() is
        // called on it.
        if (destRawId != null)
        {
            dataValues.put(Data.RAW_CONTACT_ID, destRawId.longValue());
        }
        else
        {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, srcContactIdBackReference.intValue());
        }
        // Every cursor column is copied as a string except _ID, the source raw contact id, which
        // RAW_CONTACT_ID replaces. For example, with preDelete mapping the photo type to DATA15,
        // photo rows are inserted without DATA15.
        for (String column : dataRow.getColumnNames())
        {
            // ignore pre delete columns
            if ((replace && ((String) preDelete.get(mimeType)).equals(column)))
            {
                continue;
            }
            // just copy all columns except the _id
            if (!column.equals(RawContactsEntity._ID))
            {
                dataValues.put(column, dataRow.getString(dataRow.getColumnIndex(column)));
            }
        }
        return builder.withValues(dataValues).build();
    }


    /**
     * Check if the data row from the cursor contains data that isn't available in the {@link Map} of all dest contact data rows.
     * 
     * @param dataRow
     *            The data row to check.
     * @param destContactData
     *            The dest contact data to compare.
     * @return <code>true</code> if the given data row contains new data, <code>false</code> otherwise.
     */
    public final static boolean isNewData(Cursor dataRow, Map<String, List<ContentValues>> destContactData)
    {
        // Group membership rows are never treated as new data.
        boolean isNewData = false;

        String mimetype = dataRow.getString(1);
        if (!mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE))
        {
            if (!destContactData.containsKey(mimetype))
            {
                isNewData = true;
            }
            else
            {
                // The result stays true until a dest row of the same type matches on every
                // compared column.
                isNewData = true;
                // check all data rows of the same type for equality
                for (ContentValues dest : destContactData.get(mimetype))
                {
                    boolean equals = true;
                    String[] cols = dataRow.getColumnNames();
                    for (String col : cols)
                    {
                        // Ids, primary flags, versions and sync columns differ between copies
                        // without any change in content, so they are not compared.
                        if (col.equals(RawContactsEntity._ID) || col.equals(RawContactsEntity.CONTACT_ID) || col.equals(RawContactsEntity.AGGREGATION_MODE)
                                || col.equals(RawContactsEntity.DELETED) || col.equals(RawContactsEntity.DATA_ID) || col.equals(RawContactsEntity.IS_PRIMARY)
                                || col.equals(RawContactsEntity.IS_SUPER_PRIMARY) || col.equals(RawContactsEntity.DATA_VERSION)
                                || col.equals(RawContactsEntity.SYNC1) || col.equals(RawContactsEntity.SYNC2) || col.equals(RawContactsEntity.SYNC3)
                                || col.equals(RawContactsEntity.SYNC4)

                                // DATA15 of photo rows is not compared
                                || (col.equals(RawContactsEntity.DATA15) && TextUtils.equals(mimetype, Photo.CONTENT_ITEM_TYPE)))
                        {
                            continue;
                        }
                        // check if all column values equal
                        if (!TextUtils.equals(dest.getAsString(col), dataRow.getString(dataRow.getColumnIndex(col))))
                        {
                            equals = false;
                            break;
                        }
                    }
                    if (equals)
                    {
                        // no need to continue when once we find a match
                        isNewData = false;
                        break;
                    }
                    else
                    {
                        isNewData = true;
                    }
                }
            }
        }
        return isNewData;
    }


    /**
     * Finds all raw contacts with higher version values in the RawContacts.CONTENT_URI table.
     * 
     * @param contacts
     *            The contacts to check.
     * @param insertId
     *            A new inserted destination raw _id that should be included in the results. Or <code>null</code> if no new contact was inserted.
     * @return An array with the changed contacts. If the inserted raw contact wasn't found, their destRawId is set to <code>null</code>.
     */
    public final CopiedContact[] findChangedRawContacts(CopiedContact[] contacts, Long insertId)
    {
        // just in case there was a new contact added right now, fetch that as well
        StringBuilder selection = new StringBuilder();
        // One argument per contact, plus one for insertId. For example, 3 contacts and an insert
        // give 4 arguments and end in "OR ( _id = ? AND deleted = 0 )". contacts must not be
        // empty, or the selection would start with "OR".
        String[] selectionArgs = new String[insertId != null ? contacts.length + 1 : contacts.length];
        for (int i = 0; i < contacts.length; i++)
        {
            CopiedContact c = contacts[i];
            selection.append(RawContacts._ID + " = ? ");
            if (i < contacts.length - 1)
            {
                selection.append(" OR ");
            }
            selectionArgs[i] = String.valueOf(c.srcRawId);
        }
        if (insertId != null)
        {
            selection.append(" OR ( " + RawContactsEntity._ID + " = ? AND " + RawContactsEntity.DELETED + " = 0 )");
            selectionArgs[contacts.length] = String.valueOf(insertId);
        }

        Cursor similars = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.VERSION }, selection.toString(),
                selectionArgs, null);

        ArrayList<CopiedContact> changedContacts = new ArrayList<CopiedContact>(contacts.length);

        boolean wasInserted = false;
        // First pass: only find out whether the inserted raw contact exists and is not deleted.
        // The second pass needs this before it can decide for any row.
        while (similars.moveToNext())
        {
            long currentId = similars.getLong(0);

            if (insertId != null && insertId == currentId)
            {
                wasInserted = true;
            }
        }

        // Rewinds to before the first row so the second loop starts again at row 0.
        similars.moveToPosition(-1);
        while (similars.moveToNext())
        {
            long currentId = similars.getLong(0);
            int currentVersion = similars.getInt(1);

            for (int i = 0; i < contacts.length; i++)
            {
                CopiedContact c = null;
                // If the insert wasn't found, every source contact that still exists is returned.
                // Otherwise only contacts whose current version is newer are returned, for example
                // srcRawVersion 4 against version 5. The contacts are changed in place.
                if (contacts[i].srcRawId == currentId && (!wasInserted || contacts[i].srcRawVersion < currentVersion))
                {
                    c = contacts[i];
                    c.srcRawVersion = currentVersion;
                    changedContacts.add(contacts[i]);
                }
            }
        }
        similars.close();

        CopiedContact[] result = new CopiedContact[changedContacts.size()];

        // copy the changed contacts into the result
        for (int i = 0; i < changedContacts.size(); i++)
        {
            CopiedContact contact = changedContacts.get(i);
            // When the inserted raw contact wasn't found, destRawId is cleared on every returned
            // contact.
            if (!wasInserted)
            {
                // the inserted raw contact wasn't found, so drop the destination id
                contact.destRawId = null;
            }
            result[i] = contact;
        }
        return result;
    }
}
