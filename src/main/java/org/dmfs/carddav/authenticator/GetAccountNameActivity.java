/*
 * Asks for a name for a new account and whether it may write, and returns both as the activity
 * result. The caller passes a proposed name ("aname"), a read-write flag ("rw"), the account type
 * ("atype") and whether to show a read-only notice ("romessage"). onOkClick checks the name
 * against existing accounts of that type and either shows an error or warning dialog from
 * onCreateDialog or finishes with RESULT_OK and the "aname" and "rw" extras. onBackClick finishes
 * with RESULT_CANCELED.
 */
package org.dmfs.carddav.authenticator;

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
import android.widget.TextView;

import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.ResourceIds;

/**
 * A dialog that prompts for the account name.
 */
public class GetAccountNameActivity extends Activity
{

	private final static String TAG = "org.dmfs.carddav.autheticator.GetAccountNameActivity";

	private AccountManager accountManager;
	private String accountType;
	EditText nameEdit;
	CheckBox readWriteCheckBox;
	/**
	 * Checkbox state right after the layout is inflated, before the caller's flag is applied;
	 * onOkClick compares against it.
	 */
	private boolean wasReadWrite;


	public void onBackClick(View pView)
	{
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);

		setContentView(LayoutIds.getAccountName);

		Intent intent = getIntent();

		// extract account name and ro/rw
		String name = intent.getStringExtra("aname");
		boolean readWriteEnabled = intent.getBooleanExtra("rw", false);
		accountType = intent.getStringExtra("atype");

		nameEdit = (EditText) findViewById(ItemIds.accountName);
		readWriteCheckBox = (CheckBox) findViewById(ItemIds.readWrite);

		if (!TextUtils.isEmpty(name))
		{
			nameEdit.setText(name);
		}

		// With "rw" true, the box is checked and locked; otherwise it keeps its initial state and
		// the user can change it. For example, with rw false and the box initially checked, it
		// stays checked and enabled.
		wasReadWrite = readWriteCheckBox.isChecked();
		readWriteCheckBox.setChecked(readWriteEnabled || wasReadWrite);
		readWriteCheckBox.setEnabled(!readWriteEnabled);

		if (intent.getBooleanExtra("romessage", false))
		{
			TextView message = (TextView) findViewById(ItemIds.message);
			message.setText(getString(ResourceIds.readOnlyMessage));
		}
	}


	@Override
	protected Dialog onCreateDialog(int pId)
	{
		switch (pId)
		{
			// Ids 1 to 3 fall through to one error dialog whose message is chosen by the id; its
			// OK button gets GetAccountNameCancelListener.
			case 1:
				// can't use this name, it already exists
			case 2:
				// a name wasn't specified
			case 3:
				// a name with an illegal character was specified

				return new AlertDialog.Builder(this).setTitle(getString(ResourceIds.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert)

				.setMessage(pId == 1 ? getString(ResourceIds.accountNameExistsMessage) : pId == 2 ? getString(ResourceIds.accountNameEmptyMessage) : pId == 3 ? getString(ResourceIds.accountNameIllegalCharMessage) : "")
						.setPositiveButton(android.R.string.ok, new GetAccountNameCancelListener(this)).create();

			// Id 4 asks to confirm turning off write access; yes and no go to the OK and dismiss
			// listeners, which get this activity.
			case 4:

				// the RW switch was found changed
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.getString(ResourceIds.warningTitle))
						.setMessage(this.getString(ResourceIds.readWriteChangeMessage)).setPositiveButton(android.R.string.yes, new GetAccountNameOkListener(this))
						.setNegativeButton(android.R.string.no, new GetAccountNameDismissListener(this)).create();
		}
		return null;
	}


	public void onOkClick(View pView)
	{
		String name = nameEdit.getText().toString();
		if (!TextUtils.isEmpty(name))
		{
			boolean found = false;

			// Names are compared case-sensitively, so "Work" is allowed next to "work".
			Account[] accounts = accountManager.getAccountsByType(accountType);
			for (Account account : accounts)
			{
				if (account.name.equals(name))
				{
					found = true;
					break;
				}
			}

			if (found)
			{
				showDialog(1);
			}
			else
			{
				// Checks run in order: empty name (2), existing name (1), apostrophe (3), then the
				// write-access warning (4). Only the first failing check shows its dialog.
				if (name.contains("'"))
				{
					showDialog(3);
				}
				else
				{
					// The warning appears only when the box started checked and the user cleared
					// it.
					if (!readWriteCheckBox.isChecked() && wasReadWrite)
					{
						showDialog(4);
					}
					else
					{
						Intent intent = new Intent();
						intent.putExtra("aname", name);
						intent.putExtra("rw", readWriteCheckBox.isChecked());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
		else
		{
			showDialog(2);
		}
	}
}
