/*
 * Loads the accounts that hold raw contacts off the main thread and writes them straight into the
 * fragment's accountItems. onPostExecute then runs on the main thread, hides the progress view and
 * attaches an AccountAdapter over that list.
 */
package org.dmfs.android.contactutils.gui;

import android.os.AsyncTask;
import android.view.View;

import org.dmfs.android.contactutils.R;
import org.dmfs.android.contactutils.accounts.ContactAccounts;

final class LoadAccountsTask extends AsyncTask
{
    final AccountSelectionFragment fragment;


    LoadAccountsTask(AccountSelectionFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    protected Object doInBackground(Object... params)
    {
        // Applies the fragment's ignored account and account type as filters.
        fragment.accountItems = ContactAccounts.getAccountsWithRawContacts(fragment.getActivity(), fragment.mIgnoredAccount, fragment.mAccountType);
        return null;
    }


    @Override
    protected void onPostExecute(Object result)
    {
        // accounts are loaded, hide the progress bar
        fragment.progressView.setVisibility(View.GONE);

        // set the list adapter
        fragment.listView.setAdapter(new AccountAdapter(fragment, fragment.getActivity(), R.layout.list_item_account, fragment.accountItems));
        super.onPostExecute(result);
    }

}
