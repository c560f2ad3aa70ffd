package org.dmfs.appOnSdWarning;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.dmfs.aboutbox.R;
import org.dmfs.bugNotifications.ErrorReportBuilder;


/**
 * Warns the user when the app is installed on the external storage, where sync adapters stop working while the storage is not mounted.
 */
public final class AppOnSdWarning
{
	/**
	 * Show a notification if the app is installed on the external storage.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @return <code>true</code> if the app is on the external storage, <code>false</code> otherwise.
	 */
	public static boolean check(Context context)
	{
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0)
		{
			return false;
		}
		new ErrorReportBuilder(context).setMessage(context.getString(R.string.app_on_sd_warning)).setSignature("APP_ON_SD").hideDeviceInfo()
			.setSendButtonVisible(false).show();
		return true;
	}


	private AppOnSdWarning()
	{
	}
}
