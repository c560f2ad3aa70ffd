package org.dmfs.caldav.authenticator;

final class DavAuthFailedRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	DavAuthFailedRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showAuthError(task.activity);
	}
}
