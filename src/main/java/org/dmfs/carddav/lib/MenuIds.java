package org.dmfs.carddav.lib;

/**
 * The menus of the address-book app.
 */
public final class MenuIds
{
	public static final int accountChooser = R.menu.account_chooser;
	public static final int login = R.menu.login;

	private MenuIds()
	{
	}
}
