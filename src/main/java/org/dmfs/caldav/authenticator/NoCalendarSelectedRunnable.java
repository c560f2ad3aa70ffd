package org.dmfs.caldav.authenticator;

final class NoCalendarSelectedRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	NoCalendarSelectedRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
