package org.dmfs.dav.caldav;

import org.dmfs.xml.QualifiedName;

/**
 * A set of element names for CalDAV REPORTS.
 * 
 */
public final class CalDavReports
{
    /**
     * Name of the calendar-query REPORT element.
     */
    public final static QualifiedName calendarQuery = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-query");

    /**
     * Name of the calendar-multiget REPORT element.
     */
    public final static QualifiedName calendarMultiget = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-multiget");

    /**
     * Name of the free-busy-query REPORT element.
     */
    public final static QualifiedName freeBusyQuery = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "free-busy-query");
}
