package org.dmfs.android.sync;

/**
 * Keeps the URLs of items a sync skips, for example items of the wrong component.
 */
public interface IgnoredItemListener
{
	/**
	 * Called when the item at the given URL has been skipped.
	 */
	public void onItemIgnored(String url);


	public boolean contains(String url);


	/**
	 * Called when a skipped item has been removed on the server.
	 */
	public void remove(String url);
}
