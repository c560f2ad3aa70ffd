package org.dmfs.android.autodiscovery;

/**
 * Symbolic ids of animations used in this application.
 */
public final class AnimationIds
{
	/**
	 * Used directly as resource ids, so each must match the id the packaged resources carry.
	 */
	public final static int popEnterAnim = 2130968576;
	public final static int enterAnim = 2130968577;
	public final static int popExitAnim = 2130968578;
	public final static int exitAnim = 2130968579;
}
