package org.dmfs.android.autodiscovery;

import org.dmfs.caldav.lib.R;

/**
 * IDs of strings used in this application.
 */
public final class StringIds
{
	/**
	 * Passed directly to getString(), so each must match a string id in the packaged resources.
	 */
	public final static int hostResolvedText = R.string.autodiscovery_host_resolved;
	public final static int providerFoundText = R.string.autodiscovery_provider_found;
}
