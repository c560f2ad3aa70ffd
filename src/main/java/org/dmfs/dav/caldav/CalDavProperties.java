package org.dmfs.dav.caldav;

import org.dmfs.dav.caldav.filter.CompFilter;
import org.dmfs.dav.elements.DavElements;
import org.dmfs.dav.reports.ReportProperties;
import org.dmfs.http2.HttpMethod;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AttributeObjectBuilder;
import org.dmfs.xml.builder.NumberObjectBuilder;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.ChildObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * This class contains a set of CalDAV element descriptors that are used in various places.
 * 
 */
public final class CalDavProperties
{
    /**
     * The MKCALENDAR method.
     */
    public final static HttpMethod mkcalendarMethod = HttpMethod.of("MKCALENDAR");

    /**
     * Property definition of {caldav:}prop.
     */
    public final static ElementDescriptor propProperty = ElementDescriptor.register(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "prop"), null);

    /**
     * Property definition of {caldav:}comp, its value is the value of the name attribute.
     */
    public final static ElementDescriptor compProperty = ElementDescriptor.register(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "comp"),
        new AttributeObjectBuilder(QualifiedName.getLocal("name")));

    /**
     * Definition of the {caldav:}mkcalendar request body.
     */
    public final static ElementDescriptor mkcalendarElement = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "mkcalendar"), ExtraPropertiesValue.handler);

    /**
     * The calendar-query REPORT request in its basic form.
     */
    final static ElementDescriptor calendarQueryReport = ElementDescriptor.registerWithParent(CalDavReports.calendarQuery,
        QualifiedNameObjectBuilder.INSTANCE, ReportProperties.reportProperty);

    /**
     * The calendar-query REPORT request in its extended form with filters.
     */
    public final static ElementDescriptor calendarQueryWithFilter = ElementDescriptor.register(CalDavReports.calendarQuery, CalendarFilterValue.handler);

    /**
     * The calendar-multiget REPORT request in its bare form.
     */
    final static ElementDescriptor calendarMultigetReport = ElementDescriptor.registerWithParent(CalDavReports.calendarMultiget,
        QualifiedNameObjectBuilder.INSTANCE, ReportProperties.reportProperty);

    /**
     * The calendar-multiget REPORT request with a set of HREFs to query.
     */
    public final static ElementDescriptor calendarMultigetWithHrefs = ElementDescriptor.register(CalDavReports.calendarMultiget, HrefSetValue.handler);

    /**
     * Definition of the filter element in the calendar-query request.
     */
    public final static ElementDescriptor filterElement = ElementDescriptor.register(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "filter"),
        new ChildObjectBuilder(CompFilter.COMP_FILTER));

    /**
     * Definition of the caldav:calendar resource type.
     */
    public final static ElementDescriptor calendarProperty = ElementDescriptor.register(CalendarResourceType.calendar,
        QualifiedNameObjectBuilder.INSTANCE);

    /**
     * The calendar description property.
     */
    public final static ElementDescriptor calendarDescription = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-description"), StringObjectBuilder.INSTANCE);

    /**
     * The calendar time zone.
     */
    public final static ElementDescriptor calendarTimezone = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-timezone"), StringObjectBuilder.INSTANCE);

    /**
     * The supported calendar components property.
     */
    public final static ElementDescriptor supportedCalendarComponentSet = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "supported-calendar-component-set"), new SetObjectBuilder(compProperty, (byte) 0));

    /**
     * The calendar-data property.
     */
    public final static ElementDescriptor calendarData = ElementDescriptor.register(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-data"),
        CalendarDataType.handler);

    /**
     * The supported calendar data property.
     */
    public final static ElementDescriptor supportedCalendarData = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "supported-calendar-data"), new SetObjectBuilder(calendarData, (byte) 0));

    /**
     * The max resource size property.
     */
    public final static ElementDescriptor maxResourceSize = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-resource-size"), NumberObjectBuilder.INTEGER);

    /**
     * The max instances property.
     */
    public final static ElementDescriptor maxInstances = ElementDescriptor.register(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-instances"),
        NumberObjectBuilder.INTEGER);

    /**
     * The max attendees per instance property.
     */
    public final static ElementDescriptor maxAttendeesPerInstance = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attendees-per-instance"), NumberObjectBuilder.INTEGER);

    /**
     * The calendar home set property.
     */
    public final static ElementDescriptor calendarHomeSet = ElementDescriptor.register(
        QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-home-set"), new SetObjectBuilder(DavElements.href));
}
