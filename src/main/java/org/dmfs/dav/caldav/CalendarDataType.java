/*
 * Holds the content type, version and text of a calendar-data element. CalendarDataHandler fills
 * the package-private fields, and reset clears them so an instance can be recycled.
 */
package org.dmfs.dav.caldav;

import org.dmfs.http2.ContentType;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.Recyclable;

/**
 * The value of the {caldav:}calendar-data property.
 * 
 */
public final class CalendarDataType implements Recyclable
{
    static final QualifiedName contentTypeName = QualifiedName.getLocal("content-type");
    static final QualifiedName versionName = QualifiedName.getLocal("version");
    /**
     * This shared instance is reused when the content-type attribute matches it exactly, so no new
     * ContentType is made per element.
     */
    static final ContentType textCalendarType = new ContentType("text/calendar");


    public CalendarDataType()
    {
    }


    ContentType contentType;
    String version;
    String data;


    /**
     * Resets all fields.
     */
    @Override
    public void reset()
    {
        contentType = null;
        version = null;
        data = null;
    }


    public final static AbstractObjectBuilder handler = new CalendarDataHandler();
}
