package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;


/**
 * Robolectric's account manager with Android's handling of user data that holds <code>null</code> values: such a key reads as <code>null</code>, as if
 * it were not there (Robolectric's own throws a NullPointerException).
 */
@Implements(AccountManager.class)
public class NullValueAccountManager extends ShadowAccountManager
{
	@Override
	@Implementation
	protected boolean addAccountExplicitly(Account account, String password, Bundle userdata)
	{
		Bundle values = new Bundle();
		if (userdata != null)
		{
			for (String key : userdata.keySet())
			{
				if (userdata.get(key) != null)
				{
					values.putString(key, userdata.get(key).toString());
				}
			}
		}
		return super.addAccountExplicitly(account, password, values);
	}
}
