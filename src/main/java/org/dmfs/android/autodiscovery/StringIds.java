package org.dmfs.android.autodiscovery;

/**
 * IDs of strings used in this application.
 */
public final class StringIds
{
	/**
	 * Passed directly to a(), so each must match a string id in the packaged resources.
	 */
	public final static int hostResolvedText = 2131099691;
	public final static int providerFoundText = 2131099690;
}
