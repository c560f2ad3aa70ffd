/*
 * Intent service that handles each intent on its background worker thread. For each intent it
 * builds a contact store on the base context captured in onCreate, then opens and closes that
 * store; the intent's contents are not read.
 */
package org.dmfs.android.contactutils.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.dmfs.android.contactutils.copied.CopiedContactsStore;

public class PostCopyCleanupService extends IntentService
{
	private CopiedContactsStore contactsStore;

	private Context context;

	public PostCopyCleanupService()
	{
		super("PostCopyCleanupService");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		/* Not a bound service. */
		return null;
	}

	@Override
	public void onCreate()
	{
		context = getBaseContext();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		contactsStore = new CopiedContactsStore(context);
		contactsStore.open();
		contactsStore.close();
	}
}
