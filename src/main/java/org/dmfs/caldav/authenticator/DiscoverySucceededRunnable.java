package org.dmfs.caldav.authenticator;

final class DiscoverySucceededRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	DiscoverySucceededRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		this.discoveryThread.activity.chooseCalendars();
	}

}
