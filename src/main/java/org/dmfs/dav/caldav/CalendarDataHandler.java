/*
 * Builds a CalendarDataType from a calendar-data element in three parser-driven steps: create
 * supplies a fresh or recycled instance, updateAttribute fills the content type and version from
 * attributes, and updateText stores the element body.
 */
package org.dmfs.dav.caldav;

import org.dmfs.http2.ContentType;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;

/**
 * A handler to parse the caldav:calendar-data element.
 * 
 */
final class CalendarDataHandler extends AbstractObjectBuilder
{
    @Override
    public Object updateText(Object enclosing, String text)
    {
        // Body of the <caldav:calendar-data> element, store it in the {@link CalendarDataType} object.
        CalendarDataType calendarDataType = (CalendarDataType) enclosing;
        calendarDataType.data = text;
        return calendarDataType;
    }


    /**
     * Reuses the recycled object passed as headerValue after clearing it, so no stale content
     * type, version or data carries over from an earlier element; otherwise it allocates a new
     * one.
     */
    @Override
    public Object create(ElementDescriptor property, Object headerValue)
    {
        CalendarDataType calendarData = (CalendarDataType) headerValue;
        if (calendarData != null)
        {
            calendarData.reset();
        }
        else
        {
            calendarData = new CalendarDataType();
        }

        return calendarData;
    }


    @Override
    public Object updateAttribute(ElementDescriptor property, Object enclosing, QualifiedName name, String text, ParserContext context)
    {
        // Get the optional content-type and version attributes of the <caldav:calendar-data> element.
        CalendarDataType calendarData = (CalendarDataType) enclosing;
        // Names are compared by identity, which relies on QualifiedName.getLocal returning one
        // shared instance per name; other attributes are ignored.
        if (name == CalendarDataType.contentTypeName)
        {
            if (CalendarDataType.textCalendarType.mediaType.equals(text))
            {
                calendarData.contentType = CalendarDataType.textCalendarType;
            }
            else
            {
                calendarData.contentType = new ContentType(text);
            }
        }
        else if (name == CalendarDataType.versionName)
        {
            calendarData.version = text;
        }
        return calendarData;
    }
}
