/*
 * Builds the context menu for a long-pressed row of the calendar list. Rename and change colour
 * are always added; reset name, reset colour and remove are added only when the pressed entry
 * differs from what the server reported or is an unmanaged WebCal calendar. Item ids 2 to 6 tell
 * the selection handler which choice was made.
 */
package org.dmfs.caldav.lib;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import org.dmfs.webcal.WebCalResource;

/**
 * Show a menu for a given context on the Calendar list.
 * 
 */
final class CalendarContextMenuListener implements View.OnCreateContextMenuListener
{
    final EditCalendarsActivity activity;


    CalendarContextMenuListener(EditCalendarsActivity pActivity)
    {
        activity = pActivity;
    }


    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo)
    {
        menu.add(0, 2, 0, activity.getString(R.string.menu_rename));
        menu.add(0, 3, 0, activity.getString(R.string.menu_change_color));

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuinfo;
        CalendarEntry addr = (CalendarEntry) activity.adapter.getItem(info.position);

        // The loaders store the server's display name as the owner name, so a different display
        // name means the user renamed the calendar.
        if (addr.getOwnerName() != null && !addr.getOwnerName().equals(addr.getDisplayName()))
        {
            menu.add(0, 4, 0, activity.getString(R.string.menu_reset_name));
        }
        // The priority holds the server's colour, and the null check comes first because comparing
        // it with the int colour unboxes it.
        if (addr.getPriority() != null && addr.getColor() != addr.getPriority())
        {
            menu.add(0, 5, 0, activity.getString(R.string.menu_reset_color));
        }
        if (addr.resource instanceof WebCalResource && ((!((WebCalResource) addr.resource).isManaged())))
        {
            menu.add(0, 6, 0, activity.getString(R.string.menu_remove));

        }
    }
}
