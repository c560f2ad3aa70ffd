package org.dmfs.dav.caldav;

import org.dmfs.xml.ElementDescriptor;

/**
 * This class defines a set of aliases for CalDAV resource properties. It points to the properties defined in the {@link CalDavProperties} class.
 * 
 */
public final class CalDavPropertyAliases
{
    /**
     * Each field refers to the same descriptor instance in CalDavProperties rather than
     * registering a new one. Reference comparisons against either field therefore match.
     */
    public final static ElementDescriptor calendarDescription = CalDavProperties.calendarDescription;

    public final static ElementDescriptor calendarTimezone = CalDavProperties.calendarTimezone;

    public final static ElementDescriptor supportedCalendarComponentSet = CalDavProperties.supportedCalendarComponentSet;

    public final static ElementDescriptor calendarData = CalDavProperties.calendarData;

    public final static ElementDescriptor supportedCalendarData = CalDavProperties.supportedCalendarData;

    public final static ElementDescriptor maxResourceSize = CalDavProperties.maxResourceSize;

    public final static ElementDescriptor maxInstances = CalDavProperties.maxInstances;

    public final static ElementDescriptor maxAttendeesPerInstance = CalDavProperties.maxAttendeesPerInstance;

    public final static ElementDescriptor calendarHomeSet = CalDavProperties.calendarHomeSet;
}
