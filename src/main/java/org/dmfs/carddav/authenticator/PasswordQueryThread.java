/*
 * Verifies the query's account and password off the handler's thread, then posts the result, or a
 * done runnable if cancelled meanwhile, to the query's handler.
 */
package org.dmfs.carddav.authenticator;

final class PasswordQueryThread extends Thread
{
	final PasswordQuery query;
	PasswordQuery callback;
	/**
	 * Volatile so that run sees a cancel made from another thread.
	 */
	private volatile boolean cancelled = false;


	PasswordQueryThread(PasswordQuery query)
	{
		this.query = query;
	}


	public final void cancel()
	{
		// Repeated calls return early, so interrupt and cancelRequest each happen once.
		if (this.cancelled)
		{
			return;
		}
		this.cancelled = true;
		interrupt();
		query.cancelRequest();
	}


	public final void setCallback(PasswordQuery callback)
	{
		this.callback = callback;
	}


	@Override
	public final void run()
	{
		int result = query.verifyCredentials(query.account, query.password);
		if (cancelled)
		{
			query.handler.post(new PasswordQueryDoneRunnable(this));
		}
		else
		{
			query.handler.post(new PasswordQueryResultRunnable(this, result));
		}
	}
}
