/*
 * Runs on the activity's handler after an exception that no more specific catch handled, and shows
 * the activity's error dialog.
 */
package org.dmfs.caldav.authenticator;

final class ShowGenericErrorRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	ShowGenericErrorRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showErrorDialog(this.thread.activity);
	}

}
