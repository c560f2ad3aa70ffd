/*
 * Collects the autodiscovery view ids of the library's generated R class under short constant
 * names. Code can then refer to the input, the four buttons and the content frame through them.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.caldav.lib.R;

/**
 * Ids of views used in this application.
 */
public final class ViewIds
{
	public final static int input = R.id.autodiscovery_input;
	public final static int submitButton = R.id.autodiscovery_submit_button;
	public final static int providerButton = R.id.autodiscovery_provider_button;
	public final static int manualButton = R.id.autodiscovery_manual_button;
	public final static int nextButton = R.id.autodiscovery_next_button;
	public final static int contentFrame = R.id.autodiscovery_content_frame;
}
