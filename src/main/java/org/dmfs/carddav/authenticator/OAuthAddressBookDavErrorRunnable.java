package org.dmfs.carddav.authenticator;

/**
 * Runs on the handler thread and reports a DAV error to the activity.
 */
final class OAuthAddressBookDavErrorRunnable implements Runnable
{
	final OAuthAddressBookThread thread;

	OAuthAddressBookDavErrorRunnable(OAuthAddressBookThread arg)
	{
		super();
		thread = arg;
	}

	@Override
	public void run()
	{
		thread.activity.showUnauthorizedError();
	}
}
