package org.dmfs.android.contactutils.gui;

import android.accounts.Account;

/**
 * Interface that should be implemented by activities that host an account selection fragment.
 * 
 */
public interface AccountSelectionListener
{
    /**
     * Called by an account selection fragment with its callback id when the fragment stops.
     * 
     * @param state
     *            The callback id of the fragment.
     */
    public void onLoadingChanged(int state);


    /**
     * Called when one or more Accounts have been selected.
     * 
     * @param callback_id
     *            The id as supplied to the list when loading started.
     * @param accounts
     *            All selected accounts.
     */
    public void onAccountsSelected(int callback_id, Account[] accounts);
}
