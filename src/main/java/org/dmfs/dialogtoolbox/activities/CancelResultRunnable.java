/*
 * Posted to the UI thread after a cancelled verification; notifies the result target unless it was
 * cleared meanwhile.
 */
package org.dmfs.dialogtoolbox.activities;

final class CancelResultRunnable implements Runnable
{
	final VerifyThread thread;


	CancelResultRunnable(VerifyThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		if (thread.resultTarget != null)
		{
			thread.resultTarget.onVerifyFinished();
		}
	}
}
