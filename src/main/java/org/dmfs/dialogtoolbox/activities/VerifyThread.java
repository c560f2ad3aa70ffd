package org.dmfs.dialogtoolbox.activities;

import android.accounts.Account;

/**
 * This class is for internal use in this package only.
 * 
 * 
 */
final class VerifyThread extends Thread
{
	final PasswordQuery passwordQuery;


	/**
	 * The result target, where to send the 'verification complete' message to.
	 */
	PasswordQuery resultTarget;

	/**
	 * Whether we are cancelled.
	 */
	private volatile boolean cancelled = false;


	VerifyThread(PasswordQuery passwordQuery)
	{
		this.passwordQuery = passwordQuery;
	}


	/**
	 * Interrupt the thread and call onVerifyCancelled.
	 */
	public final void cancel()
	{
		// The guard makes sure onVerifyCancelled runs at most once.
		if (!cancelled)
		{
			cancelled = true;
			interrupt();
			passwordQuery.onVerifyCancelled();
		}
	}


	/**
	 * Set the result target. Setting it to null prevents the message from arriving in the activity if it has been
	 * destroyed and recreated in the meantime.
	 */
	public final void setResultTarget(PasswordQuery passwordQuery)
	{
		resultTarget = passwordQuery;
	}


	@Override
	public final void run()
	{
		Account account = passwordQuery.account;
		String password = passwordQuery.password;
		// verify runs on this background thread. Interrupting the thread does not stop it unless
		// verify reacts to the interrupt.
		final int result = passwordQuery.verify();

		// The flag is checked after verify returns, so the result of a cancelled run is dropped.
		if (cancelled)
		{
			passwordQuery.uiHandler.post(new CancelResultRunnable(this));
		}
		else
		{
			passwordQuery.uiHandler.post(new VerifyResultRunnable(this, result));
		}
	}
}
