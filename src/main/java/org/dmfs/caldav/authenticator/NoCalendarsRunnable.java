/*
 * Runs on the activity's handler when calendars were found but none passed the component check,
 * and restores the activity's state.
 */
package org.dmfs.caldav.authenticator;

final class NoCalendarsRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	NoCalendarsRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.restoreState(this.thread.activity);
	}

}
