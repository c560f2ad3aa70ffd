package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to find the sync authorities of an account.
 */
public final class SyncAuthorities
{

	/**
	 * Determine the syncable authorities of the given account. Use {@link #hasContentProvider(Context, String)} to check which ones have a content
	 * provider.
	 * 
	 * @param account
	 *            The account for which the authorities should be returned.
	 * @param autoSyncOnly
	 *            If <code>true</code> only those authorities that are set to sync automatically for this account will be returned.
	 * 
	 * @return The list of authorities.
	 */
	public final static List<String> getSyncAuthorities(Account account, boolean autoSyncOnly)
	{

		List<String> result = new ArrayList<String>();

		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			String authority = type.authority;
			// getIsSyncable returns a negative value when the state is unknown, so only values
			// above 0 count. Several adapter types can share an authority, and the contains check
			// keeps each authority once.
			if ((ContentResolver.getIsSyncable(account, authority) > 0) && !result.contains(authority)
				&& (!autoSyncOnly || ContentResolver.getSyncAutomatically(account, authority)))
			{
				result.add(authority);
			}
		}
		return result;
	}


	/**
	 * Check if the given authority has a content provider installed and therefore can be synced by Android.
	 * 
	 * @param context
	 *            A Context.
	 * @param authority
	 *            The content authority to check.
	 * @return <code>true</code> if there's a content provider for the given authority, <code>false</code> otherwise.
	 */
	public final static boolean hasContentProvider(Context context, String authority)
	{
		// Returns null when no installed provider matches the authority.
		return context.getPackageManager().resolveContentProvider(authority, 0) != null;
	}
}
