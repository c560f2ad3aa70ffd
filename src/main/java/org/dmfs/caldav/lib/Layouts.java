/*
 * Collects the calendar app's layout resource ids under short names for other code to refer to;
 * the private constructor keeps the class from being instantiated.
 */
package org.dmfs.caldav.lib;

/**
 * The layouts of the calendar account app.
 */
public final class Layouts
{
	public static final int accountNameActivity = R.layout.caldav_account_name;
	public static final int authenticator = R.layout.caldav_authenticator;
	public static final int editCalendars = R.layout.caldav_edit_calendars;
	public static final int extendedEventDetails = R.layout.caldav_extended_event_details;

	private Layouts()
	{
	}
}
