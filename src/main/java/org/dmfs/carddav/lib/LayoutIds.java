/*
 * Gives the app's layout resources fixed names, each constant copying one generated layout id; a
 * private constructor keeps the holder from being instantiated.
 */
package org.dmfs.carddav.lib;

/**
 * The layouts of the address-book app.
 */
public final class LayoutIds
{
	public static final int accountChooser = R.layout.account_chooser;
	public static final int addressbook_item = R.layout.addressbook_item;
	public static final int deleteAccount = R.layout.delete_account;
	public static final int getAccountName = R.layout.get_account_name;
	public static final int login = R.layout.login;
	public static final int password_query = R.layout.password_query;
	public static final int select_addressbook = R.layout.select_addressbook;

	private LayoutIds()
	{
	}
}
