/*
 * Gives the dialog toolbox's view ids as constants that alias fields of the library's generated
 * R.id class, under short names.
 */
package org.dmfs.dialogtoolbox;

import org.dmfs.caldav.lib.R;

/**
 * View resource ids.
 */
public final class ViewIds
{
	public static final int backButton = R.id.dialogtoolbox_back_button;
	public static final int nextButton = R.id.dialogtoolbox_next_button;
	public static final int list = R.id.dialogtoolbox_list;
	public static final int colorWidget = R.id.dialogtoolbox_color_widget;
	public static final int label = R.id.dialogtoolbox_label;
	public static final int accountName = R.id.dialogtoolbox_account_name;
	public static final int password = R.id.dialogtoolbox_password;
}
