/*
 * Runs on the activity's handler after an AuthException ends discovery, and shows the activity's
 * authentication error instead of the generic dialog.
 */
package org.dmfs.caldav.authenticator;

final class AuthenticatorErrorRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	AuthenticatorErrorRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showAuthenticationError(this.thread.activity);
	}

}
