package org.dmfs.caldav.lib;

@SuppressWarnings("all")
public final class ResIdConstants
{
	/**
	 * Fixed resource ids; they are not updated when the resources change.
	 */
	public static final int firstResId = 2131492865;
	public static final int secondResId = 2131492867;
	public static final int thirdResId = 2131492866;
}
