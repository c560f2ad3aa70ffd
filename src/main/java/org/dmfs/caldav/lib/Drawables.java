package org.dmfs.caldav.lib;

/**
 * The icons of the calendar account app.
 */
public final class Drawables
{
	public static final int appIcon = R.drawable.calendar_icon;

	private Drawables()
	{
	}
}
