/*
 * Runs on the activity's handler when the server returned no calendars at all, null or empty, and
 * restores the activity's state.
 */
package org.dmfs.caldav.authenticator;

final class EmptyResultRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	EmptyResultRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.restoreState(this.thread.activity);
	}

}
