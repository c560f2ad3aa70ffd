package org.dmfs.dav.caldav;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.dav.PropertyCollection;
import org.dmfs.xml.builder.ObjectBuilder;

/**
 * Holds values for the calendar-multiget report. It might specify some properties to fetch and a set of URIs.
 * 
 */
public final class HrefSetValue extends PropertyCollection
{
    /**
     * If {@code true} the {@link org.dmfs.dav.elements.DavElements#allProp} element is written instead of the property list.
     */
    boolean unauthenticated = false;

    /**
     * If {@code true} the {@link org.dmfs.dav.elements.DavElements#propName} element is written instead of the property list.
     */
    boolean all = false;

    /**
     * The set of WebDAV resources to query.
     */
    final List hrefs = new ArrayList<>(16);


    /**
     * Clears the collections in place rather than replacing them. A recycled value keeps its
     * allocated list and map and starts empty.
     */
    @Override
    public void reset()
    {
        unauthenticated = false;
        all = false;
        if (hrefs != null)
        {
            hrefs.clear();
        }
        if (properties != null)
        {
            properties.clear();
        }
    }


    /**
     * One handler instance is shared by all HrefSetValue objects.
     */
    public final static ObjectBuilder handler = new HrefSetHandler();

}
