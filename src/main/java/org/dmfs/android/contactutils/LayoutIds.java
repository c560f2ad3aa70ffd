/*
 * Exposes layout resource ids from the generated R class as public static constants, so other code
 * can refer to these layouts through this class.
 */
package org.dmfs.android.contactutils;

public final class LayoutIds
{
    public final static int contactNotificationLayout = R.layout.contactnotificationlayout;

    public final static int listItemContact = R.layout.list_item_contact;

    public final static int fragmentContactSelection = R.layout.fragment_contact_selection;

    public final static int fragmentCopyProgress = R.layout.fragment_copy_progress;
}
