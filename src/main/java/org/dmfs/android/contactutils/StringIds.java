package org.dmfs.android.contactutils;

/**
 * Groups string resource ids taken from the generated R class.
 */
public final class StringIds
{
    public final static int accountsDontMatch = R.string.accounts_dont_match;

    /**
     * The menu of the contact selection.
     */
    public final static int contactSelectionMenu = R.menu.contact_selection;
}
