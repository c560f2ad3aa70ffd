package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.dmfs.android.contactutils.R;
import org.dmfs.android.contactutils.accounts.AccountInfo;
import org.dmfs.android.contactutils.accounts.ContactAccounts;
import org.dmfs.android.retentionmagic.RetentionFragment;
import org.dmfs.android.retentionmagic.annotations.Parameter;

/**
 * {@link AccountSelectionFragment} displays a list of accounts to select.
 * 
 */
public final class AccountSelectionFragment extends RetentionFragment implements AdapterView.OnItemClickListener
{
    public final static String TAG = "AccountSelectionFragment";

    /**
     * An id to identify the fragment.
     */
    @Parameter(key = "callback_id")
    private int mCallbackId;

    /**
     * If selected only one account can be selected. Otherwise multiple accounts can be chosen.
     */
    @Parameter(key = "select single")
    boolean mSelectSingle = false;

    /**
     * An account that is not to be displayed.
     */
    @Parameter(key = "ignored_account_type")
    Account mIgnoredAccount;

    /**
     * The account type of the accounts we want to show.
     */
    @Parameter(key = "account_type")
    String mAccountType;

    /**
     * Whether to include only writable accounts. This is useful for selection of the destination account.
     */
    @Parameter(key = "show_writeable_accounts")
    private boolean mShowWritable = false;

    /**
     * Whether to show raw contact counts or not. This is useful for source account selection.
     */
    @Parameter(key = "show_contact_count")
    boolean mShowCount = false;

    /**
     * The list to display the accounts.
     */
    ListView listView;

    /**
     * the progressView that is displayed until the accounts are loaded Must be visible until the accounts are loaded, then it must be gone.
     */
    View progressView;

    /**
     * A List of items to be displayed in the list of accounts.
     */
    ArrayList accountItems;

    private AccountSelectionListener listener;


    /**
     * Creates a new instance of this fragment.
     * 
     * @param callback_id
     *            Identifies which fragment calls the callback method.
     * @param ignoredAccounts
     *            An optional account to be ignored.
     * @param accountType
     *            The account type to filter in the dialog (may be <code>null</code> for all types).
     * @param hideEmptyAccounts
     *            Whether to hide accounts that don't contain raw contacts.
     * @param selectSingle
     *            Whether we select single entry only.
     * 
     * @return a new fragment
     */
    public static AccountSelectionFragment newInstance(int callback_id, Account ignoredAccounts, String accountType, boolean hideEmptyAccounts,
            boolean showWritableAccounts, boolean selectSingle, boolean showContactCount)
    {
        // Each key here is the same string as on the corresponding field above, including "select
        // single" with its space.
        AccountSelectionFragment fragment = new AccountSelectionFragment();
        Bundle args = new Bundle();

        args.putInt("callback_id", callback_id);
        args.putBoolean("hide_empty_accounts", hideEmptyAccounts);
        args.putBoolean("show_writeable_accounts", showWritableAccounts);
        args.putBoolean("select single", selectSingle);
        // Despite its key name, this entry carries an Account, not a type string.
        args.putParcelable("ignored_account_type", ignoredAccounts);
        args.putString("account_type", accountType);
        args.putBoolean("show_contact_count", showContactCount);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_account_selection, container, false);
    }


    @Override
    public final void onAttach(Activity activity)
    {
        // Selections and loading changes are reported to the host activity, so it must implement
        // AccountSelectionListener; otherwise this throws.
        if (!(activity instanceof AccountSelectionListener))
        {
            throw new IllegalArgumentException("The activity should implement the AccountSelectionInterface");
        }

        listener = (AccountSelectionListener) activity;
        super.onAttach(activity);
    }


    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        listView = (ListView) activity.findViewById(R.id.account_list);
        progressView = activity.findViewById(R.id.progress_bar);

        // Writable accounts are fetched synchronously from getSyncableAccounts(). Otherwise
        // LoadAccountsTask fills accountItems in the background and sets the adapter when it
        // finishes.
        if (mShowWritable)
        {
            // writable accounts are loaded immediately
            accountItems = ContactAccounts.getSyncableAccounts(getActivity(), mAccountType);
            listView.setAdapter(new AccountAdapter(this, getActivity(), R.layout.list_item_account, accountItems));
        }
        else
        {
            // show the progress bar, load asynchronously
            progressView.setVisibility(View.VISIBLE);
            new LoadAccountsTask(this).execute();
        }

        // In single mode, AccountAdapter hides the row checkboxes; in multiple mode it shows them.
        listView.setChoiceMode(mSelectSingle ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        ListView list = listView;

        // get the selected items
        int checkCount;

        // getCheckedItemCount() needs API 11. Older versions count the true entries in
        // getCheckedItemPositions() instead.
        if (Build.VERSION.SDK_INT >= 11)
        {
            // on honeycomb
            checkCount = list.getCheckedItemCount();
        }
        else
        {
            // prior to honeycomb
            SparseBooleanArray checked = list.getCheckedItemPositions();
            checkCount = 0;
            // on pre honeycomb we need to iterate over the checked status
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {
                if (checked.get(i) == true)
                {
                    ++checkCount;
                }
            }
        }

        // allocate an array of accounts
        Account[] accounts = new Account[checkCount];

        // Walks the same checked positions again in list order, so the array is filled with
        // exactly checkCount accounts.
        int count = parent.getCount();
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

        int arrayIndex = 0;
        for (int j = 0; j < count; ++j)
        {
            // List positions index accountItems directly, so the adapter must be backed by
            // accountItems in the same order.
            if (checkedItems.get(j) == true)
            {
                accounts[arrayIndex++] = ((AccountInfo) accountItems.get(j)).account;

            }
        }

        // The whole current selection is reported on every click, including an empty one after the
        // last item is unchecked.
        listener.onAccountsSelected(mCallbackId, accounts);
    }


    /**
     * Reports the callback id through onLoadingChanged() before passing on to the superclass.
     * listener is only set in onAttach(Activity).
     */
    @Override
    public final void onStop()
    {
        if (listener != null)
        {
            listener.onLoadingChanged(mCallbackId);
        }
        super.onStop();
    }

}
