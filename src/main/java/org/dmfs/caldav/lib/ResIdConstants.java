/*
 * Holds three fixed int resource id constants, each read by its field name.
 */
package org.dmfs.caldav.lib;

@SuppressWarnings("all")
public final class ResIdConstants
{
	public static final int default_add_apple_default_alarm = 2131492865;
	public static final int default_sync_everything_regular = 2131492867;
	public static final int default_sync_everything_long_term = 2131492866;
}
