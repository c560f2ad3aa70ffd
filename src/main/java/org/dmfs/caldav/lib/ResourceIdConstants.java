/*
 * Holds one fixed integer resource id as a public constant.
 */
package org.dmfs.caldav.lib;

public final class ResourceIdConstants {
	public final static int resourceId = 2131558401;
}
