package org.dmfs.caldav.authenticator;

/**
 * Show validation failed error.
 */
final class ValidationFailedRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	ValidationFailedRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
