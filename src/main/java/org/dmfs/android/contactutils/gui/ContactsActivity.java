/*
 * Hosts a two-step flow in R.id.layout_root. onCreate adds an account selection fragment with
 * default arguments. When that fragment reports its selection, onAccountsSelected stores the
 * accounts and replaces it with a ContactSelectionFragment on the back stack. confirmSelection
 * then closes the activity. The destination account taken from the extras is only stored here.
 */
package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.contactutils.R;

/**
 * Activity to select a set of {@link Account}s
 * 
 */
public class ContactsActivity extends FragmentActivity implements AccountSelectionListener, ContactsSelectionInterface
{
    private FragmentManager fragmentManager;

    private Account[] accounts;

    private Account destinationAccount = null;


    @Override
    public final void onLoadingChanged(int state)
    {
    }


    @Override
    public final void onAccountsSelected(int callback_id, Account[] accounts)
    {
        this.accounts = accounts;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ContactSelectionFragment fragment = new ContactSelectionFragment();
        // The back stack entry lets Back return to the account list instead of leaving the
        // activity.
        transaction.replace(R.id.layout_root, fragment).addToBackStack((String) null);
        transaction.commit();
    }


    @Override
    public final void confirmSelection()
    {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accounts);

        // get start parameters
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // Extras are optional; without them destinationAccount stays null.
            this.destinationAccount = (Account) extras.getParcelable("org.dmfs.android.contactutils.DESTINATION_COPY_ACCOUNT");
        }

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        AccountSelectionFragment fragment = new AccountSelectionFragment();
        transaction.add(R.id.layout_root, fragment);
        transaction.commit();
    }

}
