/*
 * Gives the dialog toolbox's string resource ids as constants that alias fields of the library's
 * generated R.string class, so the toolbox code can refer to them under short names.
 */
package org.dmfs.dialogtoolbox;

import org.dmfs.caldav.lib.R;

/**
 * String resource ids.
 */
public final class StringIds
{
	public static final int rename = R.string.dialogtoolbox_rename;
	public static final int editColor = R.string.dialogtoolbox_edit_color;
	public static final int verificationSucceeded = R.string.dialogtoolbox_verification_succeeded;
	public static final int verifying = R.string.dialogtoolbox_verifying;
	public static final int alertTitle = R.string.dialogtoolbox_alert_title;
	public static final int emptyPassword = R.string.dialogtoolbox_empty_password;
	public static final int authenticationFailed = R.string.dialogtoolbox_authentication_failed;
	public static final int canceled = R.string.dialogtoolbox_canceled;
}
