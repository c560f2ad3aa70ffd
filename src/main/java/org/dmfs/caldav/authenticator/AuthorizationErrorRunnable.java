/*
 * Runnable that wraps a call to WebCalAuthenticatorActivity.handleUnauthorized for the discovery
 * thread's activity, so the call can be posted and run later.
 */
package org.dmfs.caldav.authenticator;

final class AuthorizationErrorRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	AuthorizationErrorRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.handleUnauthorized(this.discoveryThread.activity);
	}

}
