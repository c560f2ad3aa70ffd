/*
 * Posted when address books were found; opens the address book choice on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthShowAddressBooksRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthShowAddressBooksRunnable(OAuthAddressBookThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.chooseAddressBook();
	}
}
