package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service that downloads the photos of an account's contacts whose vCards give a photo URL. Each start runs a {@link PhotoSyncThread}.
 */
public final class PhotoSyncService extends Service
{
	private final static String EXTRA_ACCOUNT = "account";


	/**
	 * Start the photo sync of the given account.
	 */
	public static void start(Context context, Account account)
	{
		context.startService(new Intent(context, PhotoSyncService.class).putExtra(EXTRA_ACCOUNT, account));
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Account account = intent == null ? null : (Account) intent.getParcelableExtra(EXTRA_ACCOUNT);
		if (account == null)
		{
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new PhotoSyncThread(this, getApplicationContext(), account).start();
		return START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
