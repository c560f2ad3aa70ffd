package org.dmfs.dav.caldav;

import java.util.Map;

import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.Recyclable;

/**
 * Values for properties in the {@link CalDavProperties#mkcalendarElement}.
 * 
 */
public final class ExtraPropertiesValue implements Recyclable
{
    /**
     * The set of properties in this body.
     */
    Map properties;

    /**
     * The handler to handle the {@link CalDavProperties#mkcalendarElement}.
     */
    public final static ObjectBuilder handler = new ExtraPropertiesHandler();


    /**
     * Keeps the emptied map. After reuse, every DAV:set is therefore merged into it and recycled.
     */
    @Override
    public void reset()
    {
        if (properties != null)
        {
            properties.clear();
        }
    }
}
