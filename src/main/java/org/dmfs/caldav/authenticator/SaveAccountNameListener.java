/*
 * Confirms the read-only warning dialog by returning the account name and checkbox state as the
 * activity result, then closing the activity.
 */
package org.dmfs.caldav.authenticator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SaveAccountNameListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;

	SaveAccountNameListener(GetAccountNameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The values are read when the button is clicked, so they match what onOkClick checked
		// earlier.
		String accountName = activity.accountNameField.getText().toString();

		Intent data = new Intent();

		data.putExtra("aname", accountName);
		data.putExtra("rw", activity.readWriteCheckBox.isChecked());

		activity.setResult(Activity.RESULT_OK, data);

		activity.finish();
	}
}
