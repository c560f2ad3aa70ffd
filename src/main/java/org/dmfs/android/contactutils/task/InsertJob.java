package org.dmfs.android.contactutils.task;

import android.accounts.Account;
import android.content.Context;

import org.dmfs.android.contactutils.accounts.ContactAccounts;
import org.dmfs.android.contactutils.copied.CopiedContactsStore;

/**
 * Job that copies all contacts from source_accounts into the destination_account.
 * 
 */
public final class InsertJob extends Job
{
    Context context;

    Account[] sourceAccounts;
    Account destinationAccount;

    boolean initialSync;
    boolean mergeSourceRawContacts;
    boolean mergeDestination;
    boolean overridePhotos;


    /**
     * This job copies data from the source accounts to another account.
     * 
     * @param context
     *            The {@link Context}
     * @param sourceAccounts
     *            The source {@link Account}s
     * @param destinationAccount
     *            The destination {@link Account}
     * @param initialSync
     *            the initial sync flag
     * @param mergeSourceRawContacts
     *            a flag that indicated whether the source raw contacts should be merged
     * @param mergeDestination
     *            a flag that indicated whether a merge should be done in the destination
     * @param overridePhotos
     *            a flag that indicated whether the photos should be overridden
     */
    public InsertJob(Context context, Account[] sourceAccounts, Account destinationAccount, boolean initialSync, boolean mergeSourceRawContacts,
            boolean mergeDestination, boolean overridePhotos)
    {
        super();
        this.context = context;

        this.sourceAccounts = sourceAccounts;
        this.destinationAccount = destinationAccount;

        this.initialSync = initialSync;
        this.mergeSourceRawContacts = mergeSourceRawContacts;
        this.mergeDestination = mergeDestination;
        this.overridePhotos = overridePhotos;

        // A missing destination, or one without a type, is replaced by
        // ContactAccounts.dummyAccount. run() then copies into that account instead.
        if (this.destinationAccount == null || this.destinationAccount.type == null)
        {
            // fall back to the dummy account
            this.destinationAccount = ContactAccounts.dummyAccount;
        }
    }


    /**
     * Copy first, then link. Linking works on the destination account, so it runs after
     * copyRawContacts() has written to it.
     */
    @Override
    public final void run()
    {
        // do the actual insert of all raw contacts
        CopiedContactsStore copiedContactsStore = new CopiedContactsStore(context);
        copiedContactsStore.open();
        copiedContactsStore.copyRawContacts(sourceAccounts, destinationAccount, initialSync, mergeSourceRawContacts, mergeDestination, overridePhotos);

        // When source raw contacts were merged during the copy, the separate linking pass is
        // skipped.
        if (!mergeSourceRawContacts)
        {
            // link raw contacts in the destination accounts
            copiedContactsStore.linkRawContacts(destinationAccount);
        }

        copiedContactsStore.close();

        // The listener is notified last, after the store has been closed.
        super.run();
    }
}
