/*
 * Holds the data shown for one account: the account, icon, label, type, raw contact count and
 * authenticator. Two instances are equal by their Account when this one has an account, otherwise
 * by account type, and hashCode makes the same choice. The shared labelComparator sorts them by
 * label.
 */
package org.dmfs.android.contactutils.accounts;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * A simple holder class for account related data.
 * 
 */
public final class AccountInfo
{
    public Account account;
    public Drawable icon;
    public String label;
    public String accountType;
    /**
     * Counted per raw contact row by ContactAccounts.getAccountsWithRawContacts, starting at 1 for
     * the first row seen.
     */
    public int rawContactCount;
    public AuthenticatorDescription authenticatorDescription;

    /**
     * Stateless, so one shared instance serves every sort; null labels are ordered first.
     */
    public final static Comparator<AccountInfo> labelComparator = new LabelComparator();


    public AccountInfo(Account account, Drawable icon, String accountType)
    {
        this.account = account;
        this.icon = icon;
        this.accountType = accountType;
    }


    public AccountInfo(Account account, Drawable icon, String accountType, AuthenticatorDescription authenticatorDescription)
    {
        this(account, icon, accountType);
        this.authenticatorDescription = authenticatorDescription;
    }


    @Override
    public final boolean equals(Object object)
    {
        AccountInfo accountInfo = null;

        // object identity
        if (object == this)
        {
            return true;
        }

        // must be the same type
        else if (!(object instanceof AccountInfo))
        {
            return false;
        }

        accountInfo = (AccountInfo) object;
        // Without an account, accountType must be non-null here, or the comparison throws
        // NullPointerException.
        if (this.account != null)
        {
            // account object comparison
            return this.account.equals(accountInfo.account);
        }
        else
        {
            // without an account, compare the account types
            return this.accountType.equals(accountInfo.accountType);
        }
    }


    @Override
    public final int hashCode()
    {
        // Picks the same field as equals.
        return this.account != null ? this.account.hashCode() : this.accountType.hashCode();
    }
}
