/*
 * Posted after a cancelled verification; if a callback is set it calls PasswordQuery.doNothing, so
 * no result is delivered.
 */
package org.dmfs.carddav.authenticator;

final class PasswordQueryDoneRunnable implements Runnable
{
	final PasswordQueryThread thread;


	PasswordQueryDoneRunnable(PasswordQueryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		if (thread.callback != null)
		{
			PasswordQuery.doNothing();
		}
	}
}
