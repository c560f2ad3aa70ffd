package org.dmfs.android.sync;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;


/**
 * The URLs of the items a sync of one account and authority skips, kept in the app's shared preferences between syncs.
 */
public final class IgnoredItems implements IgnoredItemListener
{
	private final SharedPreferences preferences;
	private final String key;
	private final Set<String> urls;


	/**
	 * @param prefix
	 *            The prefix of the preferences file, which is named after the prefix and the authority.
	 */
	public IgnoredItems(Context context, String prefix, String authority, Account account)
	{
		preferences = context.getSharedPreferences(prefix + authority, Context.MODE_PRIVATE);
		key = account.type + "/" + account.name;
		urls = new HashSet<String>(preferences.getStringSet(key, Collections.<String> emptySet()));
	}


	@Override
	public void onItemIgnored(String url)
	{
		urls.add(url);
	}


	@Override
	public boolean contains(String url)
	{
		return urls.contains(url);
	}


	@Override
	public void remove(String url)
	{
		urls.remove(url);
	}


	/**
	 * Stores the URLs for the next sync.
	 */
	public void commit()
	{
		preferences.edit().putStringSet(key, new HashSet<String>(urls)).apply();
	}
}
