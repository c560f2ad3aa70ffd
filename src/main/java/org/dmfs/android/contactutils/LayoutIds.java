package org.dmfs.android.contactutils;

/**
 * Groups layout resource ids taken from the generated R class.
 */
public final class LayoutIds
{
    public final static int first = R.layout.contactnotificationlayout;
}
