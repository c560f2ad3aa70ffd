package org.dmfs.dav.acl;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;

/**
 * Helper class that handles the parsing of the <code>&lt;DAV:self /&gt;</code> element.
 * 
 */
final class SelfPrincipalType extends AbstractObjectBuilder
{
    /**
     * Ignores both arguments and always returns the same shared URI instance.
     */
    @Override
    public Object create(ElementDescriptor property, Object headerValue)
    {
        // <DAV:self/> denotes a special pseudo principal that refers to the current user
        return PseudoPrincipalUris.selfUri;
    }
}
