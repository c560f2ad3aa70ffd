package org.dmfs.caldav.authenticator;

final class CertPathErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	CertPathErrorRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showCertificateError(task.activity);
	}
}
