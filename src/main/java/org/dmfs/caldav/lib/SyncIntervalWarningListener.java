package org.dmfs.caldav.lib;

import android.content.DialogInterface;


/**
 * The OK button of the short-sync-interval warning: the warning only informs, the chosen interval stays.
 */
final class SyncIntervalWarningListener implements DialogInterface.OnClickListener
{
	SyncIntervalWarningListener(AccountPreferenceChangeListener listener)
	{
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
