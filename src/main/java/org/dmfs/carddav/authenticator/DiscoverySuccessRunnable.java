/*
 * Posted after successful discovery, once the account name and read-only flag are set; calls
 * onLoginSucceeded on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class DiscoverySuccessRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoverySuccessRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onLoginSucceeded(task.activity);
	}
}
