package org.dmfs.dav.caldav;

import org.dmfs.xml.QualifiedName;

/**
 * Class that provides the CalDAV resource type names.
 * 
 */
public final class CalendarResourceType
{
    /**
     * Resource type element for a CalDAV calendar collection.
     */
    public final static QualifiedName calendar = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar");
}
