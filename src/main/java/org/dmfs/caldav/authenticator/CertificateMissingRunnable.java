package org.dmfs.caldav.authenticator;

/**
 * Broken certificate chain error.
 */
final class CertificateMissingRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	CertificateMissingRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
