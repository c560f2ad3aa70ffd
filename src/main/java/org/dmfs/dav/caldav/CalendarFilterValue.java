package org.dmfs.dav.caldav;

import org.dmfs.dav.PropertyCollection;
import org.dmfs.dav.caldav.filter.CompFilter;
import org.dmfs.xml.builder.ObjectBuilder;

/**
 * The value of a {{caldav: calendar-query}} property.
 * 
 */
public final class CalendarFilterValue extends PropertyCollection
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
     * The CompFilter.
     */
    CompFilter filter;


    /**
     * Resets both flags, drops the filter reference and empties the property map in place so that
     * the value can be reused.
     */
    @Override
    public void reset()
    {
        unauthenticated = false;
        all = false;
        filter = null;
        if (properties != null)
        {
            properties.clear();
        }
    }


    /**
     * The Handler for this value type.
     */
    public final static ObjectBuilder handler = new CalendarFilterHandler();
}
