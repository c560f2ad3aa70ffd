package org.dmfs.caldav.authenticator;

final class ServerResponseRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	ServerResponseRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showCertificateError(task.activity);
	}
}
