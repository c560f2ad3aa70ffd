package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.List;

/**
 * Use this utility class to create and remove the periodic syncs of several sync authorities.
 */
public final class PeriodicSyncs
{

	/**
	 * Add periodic syncs for all available syncable authorities of the given account.
	 * 
	 * @param account
	 *            The account for which the periodic syncs should be added.
	 * @param pollFrequency
	 *            The sync interval in milliseconds.
	 * @param syncExtras
	 *            Extras to pass to the sync request.
	 */
	public final static void addPeriodicSyncs(Account account, long pollFrequency, Bundle syncExtras)
	{
		// With autoSyncOnly false, authorities whose automatic sync is switched off still get a
		// periodic sync. Only the syncable check applies.
		for (String authority : SyncAuthorities.getSyncAuthorities(account, false))
		{
			// ContentResolver.addPeriodicSync takes seconds, so the milliseconds are divided by
			// 1000 and truncated: 90500 ms becomes 90 s, and anything under 1000 ms becomes 0.
			ContentResolver.addPeriodicSync(account, authority, syncExtras, pollFrequency / 1000);
		}
	}


	/**
	 * Add periodic syncs for the given authorities of the given account. Authorities that aren't syncable for this account are skipped.
	 * 
	 * @param account
	 *            The account for which the periodic syncs should be added.
	 * @param pollFrequency
	 *            The sync interval in milliseconds.
	 * @param syncExtras
	 *            Extras to pass to the sync request.
	 * @param authrities
	 *            The authorities that should be synced periodically.
	 */
	public final static void addPeriodicSyncsFor(Account account, long pollFrequency, Bundle syncExtras, String... authrities)
	{
		// Fetched once before the loop. Requested authorities that are not syncable for the
		// account are skipped silently.
		List<String> syncAuthorities = SyncAuthorities.getSyncAuthorities(account, false);

		for (String authority : authrities)
		{
			if (syncAuthorities.contains(authority))
			{
				ContentResolver.addPeriodicSync(account, authority, syncExtras, pollFrequency / 1000);
			}
		}

	}


	/**
	 * Remove periodic syncs of all available syncable authorities of the given account.
	 * 
	 * @param account
	 *            The account for which the periodic syncs should be removed.
	 * @param syncExtras
	 *            The sync extras that where used for those syncs.
	 */
	public final static void removePeriodicSyncs(Account account, Bundle syncExtras)
	{
		for (String authority : SyncAuthorities.getSyncAuthorities(account, false))
		{
			// The platform matches a periodic sync by account, authority and extras, so the extras
			// must equal those used when adding.
			ContentResolver.removePeriodicSync(account, authority, syncExtras);
		}
	}


	/**
	 * Removes the periodic syncs of the given authorities.
	 * 
	 * @param account
	 *            The account to remove the syncs for.
	 * @param syncExtras
	 *            The extras that where used for those syncs.
	 * @param authorities
	 *            The authorities to remove.
	 */
	public final static void removePeriodicSyncsFor(Account account, Bundle syncExtras, String... authorities)
	{
		// Unlike addPeriodicSyncsFor, there is no syncable check here, so every given authority is
		// removed.
		for (String authority : authorities)
		{
			ContentResolver.removePeriodicSync(account, authority, syncExtras);
		}
	}
}
