package org.dmfs.dav.acl;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;

/**
 * Helper class that parses the contents of the <code>&lt;DAV:all /&gt;</code> element.
 * 
 */
final class AllPrincipalType extends AbstractObjectBuilder
{
    /**
     * Ignores both arguments and always returns the same shared URI instance.
     */
    @Override
    public Object create(ElementDescriptor property, Object headerValue)
    {
        // <DAV:all/> denotes a special pseudo principal that refers to any user
        return PseudoPrincipalUris.allUri;
    }
}
