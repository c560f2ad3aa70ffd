/*
 * Posted when the server lacks the required feature; shows the server-unsupported message on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthAddressBookFailRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthAddressBookFailRunnable(OAuthAddressBookThread thread)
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
