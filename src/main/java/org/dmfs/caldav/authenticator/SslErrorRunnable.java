/*
 * Runs on the activity's handler after an SSLException ends discovery, and shows the same error
 * dialog used for client errors.
 */
package org.dmfs.caldav.authenticator;

final class SslErrorRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	SslErrorRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showErrorDialog(this.thread.activity);
	}

}
