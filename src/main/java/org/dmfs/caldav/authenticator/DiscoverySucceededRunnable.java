/*
 * Runnable that moves the discovery thread's activity on to calendar selection by calling
 * chooseCalendars when run.
 */
package org.dmfs.caldav.authenticator;

final class DiscoverySucceededRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	DiscoverySucceededRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		this.discoveryThread.activity.chooseCalendars();
	}

}
