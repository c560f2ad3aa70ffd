package org.dmfs.android.contactutils.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.android.contactutils.ResourceIds2;

/**
 * Static helpers that list contact accounts, both from raw contacts stored in the provider and
 * from sync adapters registered for the contacts authority.
 */
public final class ContactAccounts
{
    /**
     * Stands in for raw contacts with a null or empty account type. buildRawContactInsert turns it
     * back into an insert with no account.
     */
    public final static Account dummyAccount = new Account("local", "org.dmfs.DUMMY");

    /**
     * Maps an account type to a string resource used as its label. Types that are not in the map
     * keep the account name as their label.
     */
    private final static Map<String, Integer> accountTypeLabels;
    static
    {
        Map<String, Integer> lookup = new HashMap<String, Integer>();

        // fixed labels for the account types of local HTC and Samsung contacts
        lookup.put("com.htc.android.pcsc", ResourceIds2.localAccountLabel);
        lookup.put("vnd.sec.contact.phone", ResourceIds2.localAccountLabel);

        // The map is wrapped as unmodifiable, so the lookup cannot change after the class is
        // initialized.
        accountTypeLabels = Collections.unmodifiableMap(lookup);
    }

    /**
     * A list of account types that shouldn't be used for contact sync via this app.
     */
    private final static List<String> excludedAccountTypes;
    static
    {
        List<String> types = new ArrayList<String>();

        types.add("com.whatsapp");

        types.add("com.facebook.auth.login");

        excludedAccountTypes = Collections.unmodifiableList(types);
    }


    /**
     * Linear search. Returns null when no authenticator is registered for the type.
     */
    private static AuthenticatorDescription findAuthenticator(AuthenticatorDescription[] authenticators, String accountType)
    {
        for (AuthenticatorDescription authenticator : authenticators)
        {
            if (TextUtils.equals(accountType, authenticator.type))
            {
                return authenticator;
            }
        }
        return null;
    }


    /**
     * Mapped types get their fixed label. Any other type returns defaultName unchanged, which may
     * be null.
     */
    private static String getAccountLabel(Context context, String defaultName, String accountType)
    {
        if (accountTypeLabels.containsKey(accountType))
        {
            return context.getString(accountTypeLabels.get(accountType));
        }
        return defaultName;
    }


    /**
     * Get all accounts that have stored contacts on this device, independent of whether the account grants access to contacts or not. Excluded accounts and
     * the current account are left out.
     * 
     * @param context
     *            The {@link Context}.
     * @param currentAccount
     *            The account to leave out.
     * @param accountType
     *            The account type of the syncable accounts to load or <code>null</code> for any type.
     * @return A {@link List} with {@link AccountInfo}s of all accounts found.
     */
    public static ArrayList<AccountInfo> getAccountsWithRawContacts(Context context, Account currentAccount, String accountType)
    {
        // First pass: count the raw contacts of each distinct account.
        ArrayList<AccountInfo> accountsWithContacts = new ArrayList<AccountInfo>(20);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME }, null, null,
                RawContacts.ACCOUNT_TYPE);
        while (c.moveToNext())
        {
            String accountName = c.getString(1);
            String accountTypeName = c.getString(0);
            // All raw contacts without an account type are counted together under the single dummy
            // account.
            final Account account = accountTypeName != null && !accountTypeName.equals("") ? new Account(accountName, accountTypeName) : dummyAccount;

            // create an info object and use it for comparison with other accounts
            AccountInfo newAccountInfo = new AccountInfo(account, null, accountTypeName);
            newAccountInfo.label = getAccountLabel(context, accountName, accountTypeName);

            // contains() and indexOf() use AccountInfo.equals, which compares the Account, so each
            // account appears once. Each row scans the whole list.
            if (!accountsWithContacts.contains(newAccountInfo))
            {
                // init the RawContactCount
                newAccountInfo.rawContactCount = 1;
                accountsWithContacts.add(newAccountInfo);
            }
            else
            {
                // increase the RawContactCount of this account
                int index = accountsWithContacts.indexOf(newAccountInfo);
                accountsWithContacts.get(index).rawContactCount++;
            }
        }
        c.close();

        // get existing accessible accounts
        ArrayList<AccountInfo> syncableAccounts = loadAccounts(context, false, accountType);

        ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>(20);

        // Second pass: accounts that match a syncable account take its icon and authenticator.
        // Unmatched accounts are kept without them, as accounts that can't be synced.
        for (AccountInfo accountWithContact : accountsWithContacts)
        {
            boolean found = false;
            for (AccountInfo syncableAccount : syncableAccounts)
            {
                if (syncableAccount.account.equals(accountWithContact.account))
                {
                    // Excluded accounts and the current account are dropped here. found is still
                    // set, so they are not added again by the branch below.
                    if (!isExcluded(accountWithContact) && !syncableAccount.account.equals(currentAccount))
                    {
                        // we found a syncable account
                        accountWithContact.icon = syncableAccount.icon;
                        accountWithContact.authenticatorDescription = syncableAccount.authenticatorDescription;
                        accounts.add(accountWithContact);
                    }
                    found = true;
                    break;
                }
            }
            if (!found && !isExcluded(accountWithContact) && !accountWithContact.account.equals(currentAccount))
            {
                // we found an account that can't be synced
                accountWithContact.icon = null;
                accountWithContact.authenticatorDescription = null;
                accounts.add(accountWithContact);
            }
        }

        Collections.sort(accounts, AccountInfo.labelComparator);
        return accounts;
    }


    /**
     * Get all contact accounts that can be sync'ed and support uploading contacts, optionally only those that match the given account type.
     * 
     * @param context
     *            The {@link Context}.
     * @param accountType
     *            An account type or <code>null</code> for any type.
     * @return A {@link List} with the writable contact accounts.
     */
    public static ArrayList<AccountInfo> getSyncableAccounts(Context context, String accountType)
    {
        ArrayList<AccountInfo> accounts = loadAccounts(context, true, accountType);

        // filter excluded account types
        Iterator<AccountInfo> it = accounts.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while filtering.
        while (it.hasNext())
        {
            if (isExcluded(it.next()))
            {
                it.remove();
            }
        }
        Collections.sort(accounts, AccountInfo.labelComparator);
        return accounts;
    }


    /**
     * load all accounts
     * 
     * @param context
     * @param uploadableOnly
     *            only return uploadable accounts
     * @param accountType
     *            An account type or <code>null</code> for any type.
     * @return a {@link List} with all found accounts
     */
    private static ArrayList<AccountInfo> loadAccounts(Context context, boolean uploadableOnly, String accountType)
    {
        ArrayList<AccountInfo> accountList = new ArrayList<AccountInfo>(20);
        // Only sync adapters for ContactsContract.AUTHORITY count. With uploadableOnly set, they
        // must also support uploading.
        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
        Drawable icon;

        AccountManager accountManager = AccountManager.get(context);
        PackageManager packageManager = context.getPackageManager();
        AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();

        AuthenticatorDescription authenticator;

        for (SyncAdapterType syncAdapterType : syncAdapterTypes)
        {
            if (!syncAdapterType.authority.equals(ContactsContract.AUTHORITY) || (uploadableOnly && !syncAdapterType.supportsUploading()))
            {
                // skip this one
                continue;
            }

            // filter for that account type
            if (accountType != null && !accountType.equals(syncAdapterType.accountType))
            {
                continue;
            }

            // A sync adapter type with no registered authenticator is skipped, so its accounts
            // never appear.
            if ((authenticator = findAuthenticator(authenticators, syncAdapterType.accountType)) != null)
            {
                for (Account account : accountManager.getAccountsByType(authenticator.type))
                {
                    // The icon is loaded again for each account of the type. PackageManager
                    // returns null if it can't be found.
                    icon = packageManager.getDrawable(authenticator.packageName, authenticator.iconId, null);
                    AccountInfo accountInfo = new AccountInfo(account, icon, syncAdapterType.accountType, authenticator);
                    accountInfo.label = getAccountLabel(context, account.name, account.type);
                    accountList.add(accountInfo);
                }
            }
        }

        return accountList;
    }


    /**
     * A null info or a null account counts as not excluded.
     */
    private static boolean isExcluded(AccountInfo accountInfo)
    {
        if (accountInfo == null || accountInfo.account == null)
        {
            return false;
        }
        return excludedAccountTypes.contains(accountInfo.account.type);
    }
}
