/*
 * Posted when discovery finds at least one address book; when run it opens the activity's
 * address-book chooser.
 */
package org.dmfs.carddav.authenticator;

/**
 * Show the address book selection dialog.
 */
final class ShowAddressbooksRunnable implements Runnable
{
	final DiscoveryThread owner;


	ShowAddressbooksRunnable(DiscoveryThread owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		this.owner.activity.chooseAddressBook();
	}
}
