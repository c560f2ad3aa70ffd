/*
 * Orders calendar entries by display name ignoring case, exactly as CalendarNameComparator does.
 * Both arguments must be CalendarEntry objects with non-null display names.
 */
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
        CalendarEntry entry1 = (CalendarEntry) o1;
        CalendarEntry entry2 = (CalendarEntry) o2;
        return entry1.displayName.compareToIgnoreCase(entry2.displayName);
    }
}
