/*
 * Takes the text of a dialog's input field as the new display name of one calendar entry, which
 * also sets that entry's name-changed flag. It then redraws the list and tells the activity that
 * something changed.
 */
package org.dmfs.caldav.lib;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Renames the calendar to the entered name when the dialog button is clicked.
 * 
 */
final class RenameCalendarClickListener implements DialogInterface.OnClickListener
{
    private final CalendarEntry calendar;
    private final EditText nameInput;
    final EditCalendarsActivity activity;


    RenameCalendarClickListener(EditCalendarsActivity pActivity, CalendarEntry calendar, EditText nameInput)
    {
        activity = pActivity;
        this.calendar = calendar;
        this.nameInput = nameInput;
    }


    @Override
    public final void onClick(DialogInterface dlg, int which)
    {
        // The name is taken as typed: an empty text is accepted, and an unchanged name still sets
        // the changed flag.
        calendar.setDisplayName(nameInput.getText().toString());
        activity.adapter.notifyDataSetChanged();
        activity.onMutate();
    }
}
