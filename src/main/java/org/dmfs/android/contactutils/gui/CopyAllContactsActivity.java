/*
 * Sets up copying all contacts in up to two account selection steps. If no destination is given,
 * onCreate shows a single-select writable-account picker with callback id 1, using an account type
 * from the extras or from the activity's meta-data; otherwise it goes straight to the source
 * picker with id 2. The id-1 callback stores the destination and swaps in the source picker, and
 * the id-2 callback stores the sources and enables the copy button. The OK button starts logging,
 * launches DisplayProgressActivity carrying a CopyWorkerService intent with the chosen accounts
 * and options, and finishes.
 */
package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.dmfs.android.contactutils.R;
import org.dmfs.android.contactutils.ResourceIds2;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.android.retentionmagic.annotations.Parameter;
import org.dmfs.log.Log2;

public class CopyAllContactsActivity extends FragmentActivity implements AccountSelectionListener
{
    /**
     * Fallback destination, used only when no destination account is given.
     */
    @Parameter(key = "account")
    private Account mAccount;

    @Parameter(key = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT")
    private Account mDestinationAccount;

    @Parameter(key = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT_TYPE")
    private String mDestinationAccountType;

    @Parameter(key = "org.dmfs.android.contactutils.WAIT_FOR_SYNC")
    private boolean mWaitForSync;

    /**
     * Accounts chosen in the second step; null until the id-2 callback arrives.
     */
    private Account[] sourceAccounts;

    private FragmentManager fragmentManager;

    private TextView statusText;
    private LinearLayout statusLayout;
    private LinearLayout optionsLayout;
    /**
     * The override checkbox; its state becomes the photo-override extra sent to the copy service.
     */
    private Checkable checkable;

    private Button copyButton;


    @Override
    public final void onLoadingChanged(int state)
    {
        // The fragment passes its callback id here when it stops. So when the destination picker
        // (id 1) stops, the loading text is set and the status layout is hidden; when the source
        // picker (id 2) stops, the loaded text is shown.
        if (state == 1)
        {
            statusText.setText(ResourceIds2.loading_accounts);
            statusLayout.setVisibility(View.GONE);
        }
        else
        {
            statusText.setText(ResourceIds2.accounts_loaded);
            statusLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public final void onAccountsSelected(int callback_id, Account[] accounts)
    {
        // Id 1 is the single-select destination picker, whose callback is expected to carry the
        // chosen account in accounts[0].
        if (callback_id == 1)
        {
            // this is the selection of a destination account/type
            this.mDestinationAccount = accounts[0];

            // let the user choose the source accounts
            AccountSelectionFragment fragment = AccountSelectionFragment.newInstance(2, mDestinationAccount, null, true, false, false, true);

            // Replacing with a back stack entry lets Back return to the destination picker.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.account_selection_root, fragment);
            transaction.addToBackStack("");
            transaction.commit();
        }
        else
        {
            // this is the selection of a source account
            this.sourceAccounts = accounts;
            // Copying is allowed only with at least one source, and unchecking every source
            // disables it again. For example, 2 checked accounts enable the button and 0 disable
            // it.
            if (this.sourceAccounts.length > 0)
            {
                // if there is at least one source account the copy button should be enabled
                copyButton.setEnabled(true);
            }
            else
            {
                copyButton.setEnabled(false);
            }
        }
    }


    public void onCheck(View view)
    {
        CheckedTextView checkText = (CheckedTextView) view;
        checkText.toggle();
        // Every checked text toggles itself; only the more-options item also switches the options
        // panel between shown and gone.
        if (checkText.getId() == R.id.checkbox_more_options)
        {
            if (optionsLayout.getVisibility() == View.VISIBLE)
            {
                optionsLayout.setVisibility(View.GONE);
            }
            else
            {
                optionsLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    public void onClick(View v)
    {
        if (v.getId() == R.id.button_cancel)
        {
            // cancel -> stop
            finish();
        }
        else if (v.getId() == R.id.button_ok)
        {
            // enable logging
            Log2.deleteOldLogs(this, 6);
            // A logging setup failure is only printed, and the copy still starts.
            try
            {
                Log2.startLog(this, "ContactCopy");
                Log2.setImmediateFlush();
                Log2.setFileLevel(5);
                Log2.setMinLevel(5);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Read when OK is tapped, so the service gets the checkbox's final state.
            boolean overrideExisting = checkable.isChecked();

            // This service intent is not started here; it travels as an extra to the progress
            // screen.
            Intent intent = new Intent(this, CopyWorkerService.class);

            intent.setAction("insert_records");
            intent.putExtra("destination_account", mDestinationAccount);
            intent.putExtra("initial_sync", mWaitForSync);
            intent.putExtra("merge_source_raw_contacts", true);
            intent.putExtra("should_merge_destination", true);
            intent.putExtra("shoul_override_photos", overrideExisting);

            intent.putExtra("source_accounts", sourceAccounts);

            intent.putExtra("extra_show_notification", false);

            // start new activity, for the progress dialog
            Intent progressActivity = new Intent(this, DisplayProgressActivity.class);

            // DisplayProgressActivity hands this intent to its CopyProgressFragment through
            // setCopyIntent.
            progressActivity.putExtra("extra_service_start_intent", intent);
            startActivity(progressActivity);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_copy_all);

        // get the views and buttons
        fragmentManager = getSupportFragmentManager();
        statusText = (TextView) findViewById(R.id.message);
        statusLayout = (LinearLayout) findViewById(R.id.status_layout);
        optionsLayout = (LinearLayout) findViewById(R.id.options_layout);
        checkable = (Checkable) findViewById(R.id.checkbox_override);
        copyButton = (Button) findViewById(R.id.button_ok);
        // Stays disabled until the source picker reports at least one account.
        copyButton.setEnabled(false);

        AccountSelectionFragment fragment;

        // Setting either mDestinationAccount or mAccount skips the destination step.
        if (mDestinationAccount == null && mAccount == null)
        {
            // no destination account specified

            if (TextUtils.isEmpty(mDestinationAccountType))
            {
                // no destination account type set, read the default one from the activity's meta-data

                try
                {
                    ComponentName myself = getComponentName();
                    ActivityInfo myInfo = getPackageManager().getActivityInfo(myself, PackageManager.GET_META_DATA);

                    // Meta-data may be absent or lack the key; in that case
                    // mDestinationAccountType keeps its previous empty value.
                    if (myInfo.metaData != null && myInfo.metaData.containsKey("org.dmfs.android.contactutils.DEFAULT_DESTINATION_ACCOUNT_TYPE"))
                    {
                        mDestinationAccountType = myInfo.metaData.getString("org.dmfs.android.contactutils.DEFAULT_DESTINATION_ACCOUNT_TYPE");
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // this should actually never happen, since the info is about ourselves.
                }
            }

            // if there is no predefined destination_account, let the user choose one
            fragment = AccountSelectionFragment.newInstance(1, null, mDestinationAccountType, false, true, true, false);
        }
        else
        {
            // mAccount is the fallback destination. The source picker then gets it as the ignored
            // account, loads the accounts holding contacts, and allows multiple selection with
            // counts.
            if (mDestinationAccount == null)
            {
                // use the account as destination_account
                mDestinationAccount = mAccount;
            }
            // if we know the destination_account, let the user choose the source account
            fragment = AccountSelectionFragment.newInstance(2, mDestinationAccount, null, true, false, false, true);
        }

        // Uses add because this is the container's first fragment; the later step replaces it.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.account_selection_root, fragment);
        transaction.commit();
    }

}
