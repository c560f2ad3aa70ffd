/*
 * Posted when the server is not CardDAV or lacks the required feature; shows the
 * unsupported-server message.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryFailureRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoveryFailureRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showServerUnsupported(task.activity);
	}
}
