/*
 * Builds a Set by merging the Set values parsed from each child element that matches the
 * configured property descriptor, and writes a Set back out as one such child per value. During
 * parsing, get supplies a fresh or cleared set as the state, then updateChild copies each matching
 * child's set into it.
 */
package org.dmfs.dav.propset;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * An {@link AbstractObjectBuilder} that collects a set of property values into a {@link Set}.
 */
public final class PropertySetMerger extends AbstractObjectBuilder
{

    private final ElementDescriptor property;
    private final int initialCapacity;


    public PropertySetMerger(ElementDescriptor property)
    {
        this(property, 16);
    }


    private PropertySetMerger(ElementDescriptor property, int initialCapacity)
    {
        this.property = property;
        this.initialCapacity = initialCapacity;
    }


    /**
     * Children other than the configured property are ignored, and a null child value adds
     * nothing. The child set is recycled only after its elements have been copied into the state
     * set.
     */
    @Override
    public final Object updateChild(Object state, ElementDescriptor element, Object object, ParserContext parseContext)
    {
        Set set = (Set) state;
        if (element == property)
        {
            if (object != null)
            {
                set.addAll((Set) object);
                parseContext.recycle(element, object);
            }
        }
        return set;
    }


    /**
     * A previous state set is cleared and reused; a new HashSet is allocated only when the state
     * is null.
     */
    @Override
    public final Object get(ElementDescriptor element, Object state)
    {
        Set set = (Set) state;
        if (set != null)
        {
            set.clear();
        }
        else
        {
            set = new HashSet(initialCapacity);
        }
        return set;
    }


    @Override
    public final void writeChildren(ElementDescriptor element, Object object, ChildWriter serializer, SerializerContext parseContext)
            throws IOException, SerializerException
    {
        Set set = (Set) object;
        if (set != null)
        {
            // write each value as a separate single-value set
            Set tmp = new HashSet(1);
            for (Object ob : set)
            {
                tmp.clear();
                tmp.add(ob);
                serializer.writeChild(property, tmp, parseContext);
            }
        }
    }

}
