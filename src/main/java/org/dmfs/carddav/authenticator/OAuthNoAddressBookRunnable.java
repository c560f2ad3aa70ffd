/*
 * Posted when the address-book lookup returns null or no entries; shows the server-unsupported
 * message.
 */
package org.dmfs.carddav.authenticator;

final class OAuthNoAddressBookRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthNoAddressBookRunnable(OAuthAddressBookThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.showServerUnsupported();
	}
}
