/*
 * Parses and writes the body of a MKCALENDAR request through ExtraPropertiesValue. create hands
 * out a cleared or new value, updateChild gathers the property maps of every set child into one
 * map, and writeChildren emits that map again as a single set element.
 */
package org.dmfs.dav.caldav;

import java.io.IOException;
import java.util.Map;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * A handler that handles the {{caldav: mkcalendar}} body.
 * 
 */
final class ExtraPropertiesHandler extends AbstractObjectBuilder
{

    @Override
    public Object updateChild(Object enclosing, ElementDescriptor property, Object value, ParserContext context)
    {
        // the first set of properties is taken as is, later ones are merged into it and then recycled
        ExtraPropertiesValue extraPropertiesValue = (ExtraPropertiesValue) enclosing;
        // Children other than set are ignored. With two set children, the first map becomes
        // properties itself and the second is copied into it with putAll, so the later value wins
        // for a repeated key; the second map is then handed back to the context for reuse.
        if (property == DavElements.set)
        {
            Map propertiesToSet = (Map) value;
            if (extraPropertiesValue.properties == null)
            {
                extraPropertiesValue.properties = propertiesToSet;
            }
            else
            {
                extraPropertiesValue.properties.putAll(propertiesToSet);
                context.recycle(DavElements.set, propertiesToSet);
            }
        }
        return extraPropertiesValue;
    }


    @Override
    public Object create(ElementDescriptor property, Object headerValue)
    {
        ExtraPropertiesValue extraPropertiesValue = (ExtraPropertiesValue) headerValue;
        if (extraPropertiesValue != null)
        {
            extraPropertiesValue.reset();
        }
        else
        {
            extraPropertiesValue = new ExtraPropertiesValue();
        }
        return extraPropertiesValue;
    }


    @Override
    public void writeChildren(ElementDescriptor property, Object headerValue, ChildWriter target, SerializerContext context) throws IOException,
        SerializerException
    {
        ExtraPropertiesValue extraPropertiesValue = (ExtraPropertiesValue) headerValue;
        // When properties is null or empty, the set element is skipped and the element is written
        // with no children.
        if (extraPropertiesValue.properties != null && extraPropertiesValue.properties.size() > 0)
        {
            target.writeChild(DavElements.set, extraPropertiesValue.properties, context);
        }
    }
}
