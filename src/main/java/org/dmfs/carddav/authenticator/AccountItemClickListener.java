package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.preference.Preference;


/**
 * Starts the action of an {@link AccountListActivity} for the account a list entry stands for.
 */
final class AccountItemClickListener implements Preference.OnPreferenceClickListener
{
	private final AccountListActivity activity;


	AccountItemClickListener(AccountListActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// the title of an entry is the name of its account
		activity.startAccountAction(new Account(preference.getTitle().toString(), activity.accountType));
		return true;
	}
}
