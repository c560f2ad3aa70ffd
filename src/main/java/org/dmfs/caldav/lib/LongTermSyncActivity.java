/*
 * Has no UI: for the "account" extra it asks the platform to sync the calendar authority with
 * sync_window set to long_term, shows a short toast and finishes at once. Without that extra it
 * only finishes.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class LongTermSyncActivity extends PreferenceActivity {
	private static final String TAG = "org.dmfs.caldav.GlobalSettingsEditor";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent.hasExtra("account")) {
			Account account = intent.getParcelableExtra("account");
			Bundle extras = new Bundle();
			extras.putString("sync_window", "long_term");
			ContentResolver.requestSync(account, "com.android.calendar", extras);
			Toast.makeText(this, SyncConstants.longTermSyncToast, Toast.LENGTH_SHORT).show();
		}

		finish();
	}

}
