package org.dmfs.dav.acl;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;

/**
 * Helper class that handles the contents of the <code>&lt;DAV:authenticated /&gt;</code> element.
 * 
 */
final class AuthenticatedPrincipalType extends AbstractObjectBuilder
{
    /**
     * Ignores both arguments and always returns the same shared URI constant for every occurrence.
     */
    @Override
    public Object create(ElementDescriptor property, Object headerValue)
    {
        // <DAV:authenticated/> denotes a special pseudo principal that refers to any authenticated user
        return PseudoPrincipalUris.authenticatedUri;
    }
}
