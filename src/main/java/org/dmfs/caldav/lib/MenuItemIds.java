package org.dmfs.caldav.lib;

/**
 * The ids of the items of the options menu of the setup screens.
 */
public final class MenuItemIds
{
	public static final int about = R.id.menu_about;
	public static final int setupOptions = R.id.menu_options;

	private MenuItemIds()
	{
	}
}
