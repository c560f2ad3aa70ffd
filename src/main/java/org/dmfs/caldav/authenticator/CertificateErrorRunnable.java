/*
 * Runs on the activity's handler after discovery gets an UnauthorizedException, and shows the
 * activity's authentication error.
 */
package org.dmfs.caldav.authenticator;

final class CertificateErrorRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	CertificateErrorRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showAuthenticationError(this.thread.activity);
	}

}
