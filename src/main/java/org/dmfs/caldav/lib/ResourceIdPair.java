/*
 * Holds two fixed integer resource ids as public constants.
 */
package org.dmfs.caldav.lib;

public final class ResourceIdPair {
	public final static int ACCOUNT_PREFERENCES = 2131034113;
	public final static int secondResourceId = 2131034115;
}
