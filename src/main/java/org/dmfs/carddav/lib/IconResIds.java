package org.dmfs.carddav.lib;

/**
 * The icons of the address-book app.
 */
public final class IconResIds
{
	public static final int accountIcon = R.drawable.account_icon;

	private IconResIds()
	{
	}
}
