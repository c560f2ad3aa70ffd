/*
 * Runs on the activity's handler after a ClientProtocolException ends discovery, and shows the
 * activity's error dialog.
 */
package org.dmfs.caldav.authenticator;

final class ClientErrorRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	ClientErrorRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showErrorDialog(this.thread.activity);
	}

}
