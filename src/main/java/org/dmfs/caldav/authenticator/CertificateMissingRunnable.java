/*
 * Runnable that, when run, shows the login error, not the certificate error, on the activity of
 * the given discovery thread.
 */
package org.dmfs.caldav.authenticator;

/**
 * Broken certificate chain error.
 */
final class CertificateMissingRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	CertificateMissingRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
