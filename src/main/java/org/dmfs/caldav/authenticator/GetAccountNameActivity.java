/*
 * Asks the user for a name for a new account and whether it may write. The result goes back
 * through setResult as "aname" and "rw" extras. onCreate fills the form from the launch intent.
 * onOkClick then checks the name and either returns the result or shows one of the numbered
 * dialogs built in onCreateDialog. Dialog 4 hands the final save to SaveAccountNameListener, which
 * reads the same two widgets this activity exposes.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class GetAccountNameActivity extends Activity
{
	private static final String TAG = "org.dmfs.carddav.autheticator.GetAccountNameActivity";
	
	private AccountManager accountManager;

	/**
	 * Package-private so SaveAccountNameListener can read the current input when the user confirms
	 * the read-only warning.
	 */
	EditText accountNameField;
	CheckBox readWriteCheckBox;
	
	private String accountType;
	/**
	 * Holds the checkbox state after the launch intent is applied, before the user touches it, and
	 * onOkClick compares against it to spot a switch from read-write to read-only.
	 */
	private boolean readWriteInitially;

	public void onBackClick(View v)
	{
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountManager = AccountManager.get(this);

		setContentView(org.dmfs.caldav.lib.Layouts.accountNameActivity);

		Intent intent = getIntent();

		String suggestion = intent.getStringExtra("aname");
		String mail = intent.getStringExtra("mail");
		// When this extra is true, the checkbox is forced on and disabled below, so the user
		// cannot change it.
		boolean forceReadOnly = intent.getBooleanExtra("rw", false);
		accountType = intent.getStringExtra("atype");

		accountNameField = (EditText) findViewById(org.dmfs.caldav.lib.ViewIds.accountName);
		readWriteCheckBox = (CheckBox) findViewById(org.dmfs.caldav.lib.ViewIds.readWrite);

		if (!TextUtils.isEmpty(suggestion))
		{
			accountNameField.setText(suggestion);
		}

		// This reads the checkbox default from the layout, before the extra is applied.
		readWriteInitially = readWriteCheckBox.isChecked();
		
		readWriteCheckBox.setChecked(forceReadOnly || readWriteInitially);
		readWriteCheckBox.setEnabled(!forceReadOnly);
	}

	/**
	 * Android creates each dialog id once and reuses it on later showDialog calls. Ids 1 to 3
	 * share one error layout and differ only in the message, and id 4 is the read-only warning.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 1:
			case 2:
			case 3:
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(org.dmfs.caldav.lib.SyncConstants.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert);

				String message = "";

				switch (id)
				{
					case 1:
						message = getString(org.dmfs.caldav.lib.SyncConstants.accountNameTakenMessage);
						break;
					case 2:
						message = getString(org.dmfs.caldav.lib.SyncConstants.accountNameEmptyMessage);
						break;
					case 3:
						message = getString(org.dmfs.caldav.lib.SyncConstants.accountNameInvalidMessage);
						break;
				}

				// The OK button's listener does nothing, so the dialog just closes and the form
				// stays open for a correction.
				dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, new DismissDialogListener(this)).create();
				break;

			case 4:
				// Confirming this warning saves the name and the unchecked read-write state
				// through SaveAccountNameListener, without going back through the checks.
				dialog = new AlertDialog.Builder(GetAccountNameActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(org.dmfs.caldav.lib.SyncConstants.readOnlyWarningTitle))
						.setMessage(getString(org.dmfs.caldav.lib.SyncConstants.readOnlyWarningMessage)).setPositiveButton(android.R.string.ok, new SaveAccountNameListener(this)).create();
		}

		return dialog;
	}

	/**
	 * The checks run in a fixed order. An empty name shows dialog 2, a name already used by an
	 * account of this type shows 1, and a name with an apostrophe shows 3. Turning off a box that
	 * started checked shows warning 4. Only a name that passes all of them is returned at once.
	 */
	public void onOkClick(View v)
	{
		String accountName = accountNameField.getText().toString();

		if (!TextUtils.isEmpty(accountName))
		{
			boolean taken = false;
			String accountType = this.accountType;

			Account[] accounts = accountManager.getAccountsByType(accountType);

			// Matching uses exact, case-sensitive equality, so "Work" is not taken when only
			// "work" exists.
			for (Account a : accounts)
			{
				if (a.name.equals(accountName))
				{
					taken = true;
					break;
				}
			}

			if (taken)
			{
				showDialog(1);
				return;
			}
			else if (accountName.contains("'"))
			{
				showDialog(3);
				return;
			}
			else if (!readWriteCheckBox.isChecked() && readWriteInitially)
			{
				showDialog(4);
				return;
			}
			else
			{
				Intent data = new Intent();

				data.putExtra("aname", accountName);
				data.putExtra("rw", readWriteCheckBox.isChecked());

				setResult(Activity.RESULT_OK, data);

				finish();
			}

		}
		else
		{
			showDialog(2);
		}
	}
}
