/*
 * Runnable that, when run, shows the same failure message as NoCalendarSelectedRunnable on the
 * activity of the given discovery thread.
 */
package org.dmfs.caldav.authenticator;

/**
 * Show validation failed error.
 */
final class ValidationFailedRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	ValidationFailedRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
