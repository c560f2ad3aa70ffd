/*
 * Job that opens a CopiedContactsStore and resets the initial-sync state for the account, or for
 * the dummy account when the account or its type is null. It then links that account's raw
 * contacts, closes the store and notifies the listener through Job.run.
 */
package org.dmfs.android.contactutils.task;

import android.accounts.Account;
import android.content.Context;

import org.dmfs.android.contactutils.accounts.ContactAccounts;
import org.dmfs.android.contactutils.copied.CopiedContactsStore;

public final class AccountCopyJob extends Job
{
    Context context;

    private Account mAccount;


    public AccountCopyJob(Context context, Account account)
    {
        super();
        this.context = context;

        mAccount = account;
    }


    @Override
    public final void run()
    {
        CopiedContactsStore copiedContactsStore = new CopiedContactsStore(context);
        copiedContactsStore.open();
        if (mAccount != null && mAccount.type != null)
        {
            copiedContactsStore.resetInitialSync(mAccount);
        }
        else
        {
            // fall back to the dummy account
            copiedContactsStore.resetInitialSync(ContactAccounts.dummyAccount);
        }

        // Receives mAccount as given, even when the reset above used the dummy account instead.
        copiedContactsStore.linkRawContacts(mAccount);
        copiedContactsStore.close();

        // Called last, so the listener hears of completion only after the store is closed.
        super.run();
    }
}
