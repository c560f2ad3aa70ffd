package org.dmfs.caldav.authenticator;

final class CalendarLookupErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	CalendarLookupErrorRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
