/*
 * Holds one fixed int resource id constant, read by its field name.
 */
package org.dmfs.caldav.lib;

@SuppressWarnings("all")
public final class IconResIdConstants
{
	public static final int resId = 2130837530;
}
