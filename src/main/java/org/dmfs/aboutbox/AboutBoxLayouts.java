package org.dmfs.aboutbox;

/**
 * The layout resource ids used by the about box.
 *
 */
public final class AboutBoxLayouts
{
	/**
	 * Fixed layout ids. They must match the app's compiled layout resources.
	 */
	public final static int aboutLayout = 0x7f030000;

	public final static int listLayout = 0x7f03000b;

	public final static int itemLayout = 0x7f03000e;
}
