/*
 * Exposes drawable resource ids from the generated R class of this package as public static
 * constants.
 */
package org.dmfs.android.contactutils;

public final class DrawableIds
{
    public final static int statNotifySyncNoanim = R.drawable.stat_notify_sync_noanim;

    public final static int statNotifySync = R.drawable.stat_notify_sync;

    public final static int default_account_icon = R.drawable.default_account_icon;
}
