package org.dmfs.android.autodiscovery;

import org.dmfs.caldav.lib.R;

/**
 * Symbolic ids of animations used in this application.
 */
public final class AnimationIds
{
	/**
	 * Used directly as resource ids, so each must match the id the packaged resources carry.
	 */
	public final static int popEnterAnim = R.anim.autodiscovery_pop_enter;
	public final static int enterAnim = R.anim.autodiscovery_enter;
	public final static int popExitAnim = R.anim.autodiscovery_pop_exit;
	public final static int exitAnim = R.anim.autodiscovery_exit;
}
