/*
 * Carries a verification status to the UI thread and hands it to the result target's handleResult,
 * dropping it if the target was cleared.
 */
package org.dmfs.dialogtoolbox.activities;

final class VerifyResultRunnable implements Runnable
{
	final VerifyThread thread;
	private final int result;


	VerifyResultRunnable(VerifyThread thread, int result)
	{
		this.thread = thread;
		this.result = result;
	}


	@Override
	public final void run()
	{
		if (thread.resultTarget != null)
		{
			thread.resultTarget.handleResult(result);
		}
	}
}
