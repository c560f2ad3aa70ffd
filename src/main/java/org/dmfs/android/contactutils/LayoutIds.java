package org.dmfs.android.contactutils;

/**
 * Groups layout resource ids taken from the generated R class.
 */
public final class LayoutIds
{
    public final static int first = R.layout.contactnotificationlayout;

    public final static int e = R.layout.list_item_contact;

    public final static int f = R.layout.fragment_contact_selection;

    public final static int h = R.layout.fragment_copy_progress;
}
