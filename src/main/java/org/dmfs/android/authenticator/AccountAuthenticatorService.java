/*
 * Creates one AccountAuthenticator when the service is created and returns that authenticator's
 * binder on every bind, so Android talks to it.
 */
package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that hands the {@link AccountAuthenticator} to Android.
 */
public final class AccountAuthenticatorService extends Service
{
	private AccountAuthenticator authenticator;


	@Override
	public void onCreate()
	{
		super.onCreate();
		authenticator = new AccountAuthenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// Android calls onCreate before onBind, so the authenticator is already set here.
		return authenticator.getIBinder();
	}
}
