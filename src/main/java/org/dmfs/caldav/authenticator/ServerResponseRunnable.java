/*
 * Runnable that, when run, shows the certificate error on the discovery thread's activity, as
 * CertPathErrorRunnable does.
 */
package org.dmfs.caldav.authenticator;

final class ServerResponseRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	ServerResponseRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showCertificateError(task.activity);
	}
}
