/*
 * Runnable that, when run, calls WebCalAuthenticatorActivity.showServerError for the discovery
 * thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class DiscoveryFailedRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	DiscoveryFailedRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showServerError(this.discoveryThread.activity);
	}

}
