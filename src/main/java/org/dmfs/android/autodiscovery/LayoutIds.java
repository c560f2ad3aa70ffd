/*
 * Layout resource ids under stable names. SetupActivity inflates activityLayout, and the two
 * fragments inflate their own layouts.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.caldav.lib.R;

/**
 * Ids of layouts used in this application.
 */
public final class LayoutIds
{
	public final static int activityLayout = R.layout.autodiscovery_setup;
	public final static int passwordFragmentLayout = R.layout.autodiscovery_password;
	public final static int discoveryFragmentLayout = R.layout.autodiscovery_discovery;
}
