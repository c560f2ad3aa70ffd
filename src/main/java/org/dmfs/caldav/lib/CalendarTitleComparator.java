package org.dmfs.caldav.lib;

import java.util.Comparator;

final class CalendarTitleComparator implements Comparator
{
    final EditCalendarsActivity activity;


    CalendarTitleComparator(EditCalendarsActivity pActivity)
    {
        activity = pActivity;
    }


    @Override
    public final int compare(Object o1, Object o2)
    {
        CalendarEntry task1 = (CalendarEntry) o1;
        CalendarEntry task2 = (CalendarEntry) o2;
        return task1.displayName.compareToIgnoreCase(task2.displayName);
    }
}
