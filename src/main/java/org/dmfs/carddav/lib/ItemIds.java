/*
 * Gives the view and menu item ids of the address-book app fixed names in one holder; each
 * constant copies one id from the generated resource class, so code can refer to the ids through
 * this package.
 */
package org.dmfs.carddav.lib;

/**
 * The ids of the views and menu items of the address-book app.
 */
public final class ItemIds
{
	public static final int about = R.id.about;
	public static final int accountName = R.id.accountName;
	public static final int accountType = R.id.accountType;
	public static final int account_name = R.id.account_name;
	public static final int addressbook_list = R.id.addressbook_list;
	/**
	 * Same id as choose_certificate below, so both names reach one view; changing only one of the
	 * two mappings would split them.
	 */
	public static final int certAliasButton = R.id.choose_certificate;
	public static final int choose_certificate = R.id.choose_certificate;
	public static final int clear_certificate = R.id.clear_certificate;
	public static final int client_certificate_label = R.id.client_certificate_label;
	public static final int contributions = R.id.contributions;
	public static final int disclaimer = R.id.disclaimer;
	public static final int label = R.id.label;
	public static final int menu_about = R.id.menu_about;
	public static final int menu_options = R.id.menu_options;
	public static final int message = R.id.message;
	public static final int ok_button = R.id.ok_button;
	public static final int password = R.id.password;
	public static final int readWrite = R.id.readWrite;
	public static final int sign_up = R.id.sign_up;
	public static final int ssl_hint = R.id.ssl_hint;
	public static final int ssl_settings = R.id.ssl_settings;
	public static final int url = R.id.url;
	public static final int url_label = R.id.url_label;
	public static final int use_ssl = R.id.use_ssl;
	public static final int username = R.id.username;

	/**
	 * The private constructor keeps this holder from being instantiated; it carries only static
	 * constants.
	 */
	private ItemIds()
	{
	}
}
