/*
 * On dialog cancel it cancels the query's worker thread, waits for it to end, and then finishes
 * the query as canceled.
 */
package org.dmfs.carddav.authenticator;

import android.content.DialogInterface;
import android.util.Log;

final class PasswordCancelListener implements DialogInterface.OnCancelListener
{
	final PasswordQuery query;


	PasswordCancelListener(PasswordQuery query)
	{
		this.query = query;
	}


	@Override
	public final void onCancel(DialogInterface dialog)
	{
		query.task.cancel();
		try
		{
			// join blocks the calling thread until the worker exits; if interrupted it only logs,
			// and the query is still finished as canceled.
			query.task.join();
		}
		catch (InterruptedException e)
		{
			// canceled
			Log.e("org.dmfs.dialogtoolbox.activities.PasswordQuery", "thread canceled"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		query.finishCanceled();
	}
}
