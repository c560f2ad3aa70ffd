package org.dmfs.android.autodiscovery;

/**
 * Ids of layouts used in this application.
 */
public final class LayoutIds
{
	/**
	 * Used directly as layout ids, so each must match the id the packaged resources carry.
	 */
	public final static int activityLayout = 2130903049;
	public final static int passwordFragmentLayout = 2130903061;
	public final static int discoveryFragmentLayout = 2130903062;
}
