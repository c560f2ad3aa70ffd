/*
 * Posted by OAuthAddressBookThread on a DavException; shows the unauthorized error on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthAddressBookDavErrorRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthAddressBookDavErrorRunnable(OAuthAddressBookThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.showUnauthorizedError();
	}
}
