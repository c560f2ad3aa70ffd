package org.dmfs.caldav.lib;

import java.util.Comparator;

final class CalendarNameComparator implements Comparator
{
    final EditCalendarsActivity activity;


    CalendarNameComparator(EditCalendarsActivity pActivity)
    {
        activity = pActivity;
    }


    @Override
    public final int compare(Object o1, Object o2)
    {
        CalendarEntry addr1 = (CalendarEntry) o1;
        CalendarEntry addr2 = (CalendarEntry) o2;
        return addr1.displayName.compareToIgnoreCase(addr2.displayName);
    }
}
