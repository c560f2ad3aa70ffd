/*
 * Carries the verification result from the worker thread to the handler's thread and passes it to
 * the callback's finishWithResult; nothing is delivered when no callback is set.
 */
package org.dmfs.carddav.authenticator;

final class PasswordQueryResultRunnable implements Runnable
{
	private final int result;
	final PasswordQueryThread thread;


	PasswordQueryResultRunnable(PasswordQueryThread thread, int result)
	{
		this.thread = thread;
		this.result = result;
	}


	@Override
	public final void run()
	{
		if (thread.callback != null)
		{
			thread.callback.finishWithResult(this.result);
		}
	}
}
