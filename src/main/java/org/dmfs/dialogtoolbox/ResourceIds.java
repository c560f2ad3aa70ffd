/*
 * Holds the layout resource ids used by the multiselect and password query screens as int
 * constants.
 */
package org.dmfs.dialogtoolbox;

/**
 * Layout resource ids.
 */
public final class ResourceIds
{
	// @formatter:off
    public static final int multiselectLayout = 0x7f03001b;
    public static final int twoLineItemLayout = 0x7f03001c;
    public static final int listItemLayout = 0x7f03001d;
    public static final int passwordQueryLayout = 0x7f030025;
	// @formatter:on
}
