package org.dmfs.dav.properties;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Calendar properties from the calendarserver.org and Apple iCal namespaces.
 * 
 */
public final class CalendarProperties
{
    /**
     * The getctag property, an opaque string value.
     */
    public final static ElementDescriptor ctag = ElementDescriptor.register(QualifiedName.get("http://calendarserver.org/ns/", "getctag"),
        StringObjectBuilder.INSTANCE);

    /**
     * The calendar color.
     */
    public final static ElementDescriptor calendarColor = ElementDescriptor.register(QualifiedName.get("http://apple.com/ns/ical/", "calendar-color"),
        new ColorPropertyType());
}
