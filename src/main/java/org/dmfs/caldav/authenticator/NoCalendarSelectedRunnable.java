/*
 * Runnable that, when run, shows the general failure message on the activity of the given
 * discovery thread.
 */
package org.dmfs.caldav.authenticator;

final class NoCalendarSelectedRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	NoCalendarSelectedRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
