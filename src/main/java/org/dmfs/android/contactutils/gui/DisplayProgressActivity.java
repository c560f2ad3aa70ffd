package org.dmfs.android.contactutils.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.contactutils.R;

/**
 * Activity to display a progress_dialog while copying contacts.
 * 
 */
public class DisplayProgressActivity extends FragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        if (savedInstanceState != null)
        {
            // the progress fragment has been restored by the fragment manager
            return;
        }

        // show progress_dialog
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        CopyProgressFragment progressFragment = new CopyProgressFragment();
        Intent startIntent = getIntent();

        // Without this extra, the progress fragment is given no copy intent.
        if (startIntent.hasExtra("extra_service_start_intent"))
        {
            // pass the intent to start the copy service
            Bundle extras = startIntent.getExtras();
            progressFragment.setCopyIntent((Intent) extras.getParcelable("extra_service_start_intent"));
        }

        // add the fragment
        fragTransaction.add(R.id.progress_root, progressFragment);

        fragTransaction.commit();
    }


    /**
     * When the user navigates away, for example with Home, the progress screen is finished rather
     * than left behind.
     */
    @Override
    protected void onUserLeaveHint()
    {
        finish();
    }

}
