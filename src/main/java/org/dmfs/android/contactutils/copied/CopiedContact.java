package org.dmfs.android.contactutils.copied;

import org.dmfs.android.contactutils.model.Row;

/**
 * A record of the copied contacts table.
 * 
 */
public final class CopiedContact implements Row
{
    /**
     * These names must match the columns created in CopiedContactsDbHelper.onCreate, and
     * CopiedContactsStore reads them by position.
     */
    public final static String TABLE = "copied_contacts";

    public final static String _ID = "_id";

    public final static String SCR_RAW_ID = "src_raw_id";

    public final static String SRC_CONTACT_ID = "src_contact_id";

    public final static String SRC_RAW_VERSION = "src_raw_version";

    public final static String SRC_ACCOUNT_NAME = "src_account_name";

    public final static String SRC_ACCOUNT_TYPE = "src_account_type";

    public final static String DEST_RAW_ID = "dest_raw_id";

    public final static String DEST_RAW_VERSION = "dest_raw_version";

    public final static String DEST_ACCOUNT_NAME = "dest_account_name";

    public final static String DEST_ACCOUNT_TYPE = "dest_account_type";

    public final static String MERGE_ID = "merge_id";

    public final static String COPIED = "copied";

    public final static String INITIAL_SYNC = "initial_sync";

    public final static String SHOULD_MERGE = "should_merge";

    public final static String OVERRIDE_PHOTO = "override_photo";

    public Integer state;

    public long id;

    public long srcRawId;

    public long srcContactId;

    /**
     * Boxed so a row without a destination raw contact can hold null.
     */
    public Long destRawId;

    public long mergeId;

    public boolean overridePhoto;

    public String srcAccountName;

    public String srcAccountType, destAccountName, destAccountType;

    public int srcRawVersion;

    public int destRawVersion;

    /**
     * Creates a record of a raw contact that has been or needs to be copied to a destination account.
     * 
     * @param id
     *            The id of the record.
     * @param rawContactId
     *            The id of the raw contact from which to copy the contact.
     * @param contactId
     *            The id of the source contact for that raw contact.
     * @param srcRawVersion
     *            The version of the source raw contact.
     * @param destinationRaw
     *            The id of the destination raw contact, may be null.
     * @param rawAccountName
     *            The account name to which the raw contact belongs.
     * @param rawAccountType
     *            The account type to which the raw contact belongs.
     * @param destAccountName
     *            The account name to which the raw contact should be copied.
     * @param destAccountType
     *            The account type to which the raw contact should be copied.
     * @param destRawVersion
     *            The version of the destination raw contact.
     * @param mergeId
     *            The merge id, raw contacts with the same merge id belong together.
     * @param overridePhoto
     *            1 if the photo of the destination raw contact should be overridden.
     */
    public CopiedContact(long id, long rawContactId, long contactId, int srcRawVersion, Long destinationRaw, String rawAccountName, String rawAccountType,
            String destAccountName, String destAccountType, int destRawVersion, long mergeId, int overridePhoto)
    {
        // Parameter order differs from column order; CopiedContactsStore.readContact does the
        // mapping from cursor positions.
        this.id = id;
        this.srcContactId = contactId;
        this.srcRawId = rawContactId;
        this.destRawId = destinationRaw;
        this.srcAccountName = rawAccountName;
        this.srcAccountType = rawAccountType;
        this.destAccountName = destAccountName;
        this.destAccountType = destAccountType;
        this.mergeId = mergeId;
        this.srcRawVersion = srcRawVersion;
        this.destRawVersion = destRawVersion;

        // Only exactly 1 turns the flag on; 0, 2 or a negative value leave it false.
        if (overridePhoto == 1)
        {
            this.overridePhoto = true;
        }
    }

}
