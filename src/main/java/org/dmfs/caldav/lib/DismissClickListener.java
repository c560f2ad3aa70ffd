/*
 * A dialog button listener whose click does nothing, so pressing the button only runs the dialog's
 * own default handling.
 */
package org.dmfs.caldav.lib;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    final EditCalendarsActivity activity;


    DismissClickListener(EditCalendarsActivity pActivity)
    {
        activity = pActivity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
    }

}
