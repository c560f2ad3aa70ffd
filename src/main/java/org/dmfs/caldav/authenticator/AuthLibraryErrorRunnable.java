/*
 * Runs on the activity's handler after discovery fails with an OAuth error response, and shows the
 * activity's error dialog.
 */
package org.dmfs.caldav.authenticator;

final class AuthLibraryErrorRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	AuthLibraryErrorRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showErrorDialog(this.thread.activity);
	}

}
