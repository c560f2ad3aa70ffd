/*
 * Writes the body of a calendar-query request from a CalendarFilterValue: first one property
 * selector, then the filter element.
 */
package org.dmfs.dav.caldav;

import java.io.IOException;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * The handler to output a calendar filter.
 * 
 */
final class CalendarFilterHandler extends AbstractObjectBuilder
{

    @Override
    public void writeChildren(ElementDescriptor property, Object headerValue, ChildWriter target, SerializerContext context) throws IOException,
        SerializerException
    {
        CalendarFilterValue calendarFilterValue = (CalendarFilterValue) headerValue;
        // The flags are checked in order, so all wins over unauthenticated. all writes propName,
        // unauthenticated writes allProp, and the property list is written only when both are
        // false.
        if (calendarFilterValue.all)
        {
            target.writeChild(DavElements.propName, null, context);
        }
        else if (calendarFilterValue.unauthenticated)
        {
            target.writeChild(DavElements.allProp, null, context);
        }
        else
        {
            target.writeChild(DavElements.prop, calendarFilterValue.properties, context);
        }
        // The filter element is always written after the selector, whatever the flags are.
        target.writeChild(CalDavProperties.filterElement, calendarFilterValue.filter, context);
    }
}
