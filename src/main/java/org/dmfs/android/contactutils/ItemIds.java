package org.dmfs.android.contactutils;

/**
 * Groups the menu item ids of the contact selection, taken from the generated R class.
 */
public final class ItemIds
{
	public final static int selectAll = R.id.menu_select_all;

	public final static int selectNone = R.id.menu_select_none;
}
