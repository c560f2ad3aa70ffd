package org.dmfs.dav.acl;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;

/**
 * Helper class that handles the parsing of the <code>&lt;DAV:unauthenticated /&gt;</code> element.
 * 
 */
final class UnauthenticatedPrincipalType extends AbstractObjectBuilder
{
    /**
     * Ignores both arguments and always returns the same shared URI constant for every occurrence.
     */
    @Override
    public Object create(ElementDescriptor element, Object headerValue)
    {
        // <DAV:unauthenticated/> denotes a special pseudo principal that refers to any unauthenticated user
        return PseudoPrincipalUris.unauthenticatedUri;
    }
}
