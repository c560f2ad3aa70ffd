package org.dmfs.carddav.lib;

/**
 * The styles of the address-book app.
 */
public final class StyleIds
{
	public static final int dialogTheme = R.style.dialog_theme;

	private StyleIds()
	{
	}
}
