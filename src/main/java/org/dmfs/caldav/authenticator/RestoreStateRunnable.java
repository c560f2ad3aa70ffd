/*
 * Runs on the activity's handler when the client fails the activity's filter check, and restores
 * the activity's state.
 */
package org.dmfs.caldav.authenticator;

final class RestoreStateRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	RestoreStateRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.restoreState(this.thread.activity);
	}

}
