package org.dmfs.dav.query;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.NumberObjectBuilder;
import org.dmfs.xml.builder.MapObjectBuilder;

/**
 * Element descriptors for collection query limits. The limit element is built as a map of its
 * children, and nresults is built as an integer.
 */
public final class QueryProperties
{

    /**
     * Number of results for a collection query.
     */
    public final static ElementDescriptor nresults = ElementDescriptor.register(QualifiedName.get("DAV:", "nresults"), NumberObjectBuilder.INTEGER);

    /**
     * Limit the number of results for a collection query to the given limit.
     */
    public final static ElementDescriptor limit = ElementDescriptor.register(QualifiedName.get("DAV:", "limit"), MapObjectBuilder.INSTANCE);

}
