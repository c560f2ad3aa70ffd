/*
 * Posted when discovery throws a DavRequestException; passes the activity to onUnauthorized on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryDavErrorRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoveryDavErrorRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onUnauthorized(task.activity);
	}
}
