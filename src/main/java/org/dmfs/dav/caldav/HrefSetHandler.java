/*
 * Writes the body of a calendar-multiget request from an HrefSetValue: one property selector
 * followed by one href element per URI.
 */
package org.dmfs.dav.caldav;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * The Handler for the HrefSetValue class.
 * 
 */
final class HrefSetHandler extends AbstractObjectBuilder
{
    /**
     * Writes the child elements of a {@link HrefSetValue}.
     */
    @Override
    public void writeChildren(ElementDescriptor property, Object headerValue, ChildWriter target, SerializerContext context) throws IOException,
        SerializerException
    {
        HrefSetValue hrefSetValue = (HrefSetValue) headerValue;

        // This follows the same order as the calendar-query writer: all wins and writes propName,
        // then unauthenticated writes allProp, and otherwise the property list is written.
        if (hrefSetValue.all)
        {
            target.writeChild(DavElements.propName, null, context);
        }
        else if (hrefSetValue.unauthenticated)
        {
            target.writeChild(DavElements.allProp, null, context);
        }
        else
        {
            target.writeChild(DavElements.prop, hrefSetValue.properties, context);
        }

        // hrefs is a raw list, and the cast assumes every entry is a URI. The entries are written
        // in list order, and no href elements are written when the list is empty.
        for (URI href : (List<URI>) hrefSetValue.hrefs)
        {
            target.writeChild(DavElements.href, href, context);
        }
    }
}
