/*
 * Posted by OAuthAddressBookThread on a ClientProtocolException; shows the I/O error on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthAddressBookClientErrorRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthAddressBookClientErrorRunnable(OAuthAddressBookThread thread)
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
