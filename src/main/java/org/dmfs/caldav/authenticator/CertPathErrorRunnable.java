/*
 * Runnable that, when run, shows the certificate error on the activity of the given discovery
 * thread.
 */
package org.dmfs.caldav.authenticator;

final class CertPathErrorRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	CertPathErrorRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showCertificateError(task.activity);
	}
}
