/*
 * Posted by OAuthAddressBookThread on an SSLException; shows the same I/O error as other
 * connection failures.
 */
package org.dmfs.carddav.authenticator;

final class OAuthAddressBookSslErrorRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthAddressBookSslErrorRunnable(OAuthAddressBookThread thread)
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
