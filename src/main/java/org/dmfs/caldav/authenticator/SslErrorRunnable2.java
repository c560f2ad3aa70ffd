package org.dmfs.caldav.authenticator;

final class SslErrorRunnable2 implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	SslErrorRunnable2(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
