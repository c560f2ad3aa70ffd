package org.dmfs.carddav;

import android.accounts.Account;

import java.util.Comparator;

public final class AccountNameComparator implements Comparator
{
	@Override
	public final int compare(Object pObj0, Object pObj1)
	{
		Account account0 = (Account) pObj0;
		Account account1 = (Account) pObj1;

		// Compares names case-insensitively. A null account compares equal to anything.
		return account0 == null || account1 == null ? 0 : account0.name.compareToIgnoreCase(account1.name);
	}
}
