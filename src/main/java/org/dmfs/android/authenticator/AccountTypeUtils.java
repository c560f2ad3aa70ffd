package org.dmfs.android.authenticator;

import android.content.Context;

import org.dmfs.carddav.lib.R;

/**
 * The account type of the app.
 */
public final class AccountTypeUtils
{
	private AccountTypeUtils()
	{
	}


	public static String getAccountType(Context context)
	{
		return context.getString(R.string.account_type);
	}
}
