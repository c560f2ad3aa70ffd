/*
 * Orders Account objects by name, ignoring case, so "bob" sorts before "Carol"; if either side is
 * null they count as equal (0).
 */
package org.dmfs.carddav;

import android.accounts.Account;

import java.util.Comparator;

public final class AccountNameComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2)
	{
		Account account1 = (Account) o1;
		Account account2 = (Account) o2;

		return account1 == null || account2 == null ? 0 : account1.name.compareToIgnoreCase(account2.name);
	}
}
