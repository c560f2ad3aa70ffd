/*
 * Posted when discovery hits a ClientProtocolException; shows the activity's connection-failed
 * message on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryClientErrorRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoveryClientErrorRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(task.activity);
	}
}
