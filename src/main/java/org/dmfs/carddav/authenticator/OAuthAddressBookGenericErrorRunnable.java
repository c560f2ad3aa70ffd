/*
 * Posted by OAuthAddressBookThread for any other exception; shows the I/O error on the handler's
 * thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthAddressBookGenericErrorRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthAddressBookGenericErrorRunnable(OAuthAddressBookThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.showIoError();
	}
}
