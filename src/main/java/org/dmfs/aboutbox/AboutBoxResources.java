package org.dmfs.aboutbox;

/**
 * A resource id used by the about box.
 *
 */
public final class AboutBoxResources
{
	/**
	 * A fixed resource id. It has to stay in step with the app's compiled resources.
	 */
	public final static int resourceId = 0x7f0c0000;
}
