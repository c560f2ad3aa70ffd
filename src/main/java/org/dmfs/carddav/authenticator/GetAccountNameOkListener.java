/*
 * On OK, returns the entered account name and the read-write checkbox state to the calling
 * activity, then closes it.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class GetAccountNameOkListener implements DialogInterface.OnClickListener
{
	final GetAccountNameActivity activity;

	GetAccountNameOkListener(GetAccountNameActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String name = activity.nameEdit.getText().toString();
		Intent result = new Intent();
		// The caller reads the extras "aname" and "rw"; an empty text field is passed on as an
		// empty string.
		result.putExtra("aname", name);
		result.putExtra("rw", activity.readWriteCheckBox.isChecked());
		// setResult must run before finish so the result reaches the caller.
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
