package org.dmfs.dav.addmember;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.UriObjectBuilder;

/**
 * The add-member property. Its value is the URI in the child href element.
 */
public final class AddMemberProperties
{

    /**
     * The URI is built from the child href element. It may be relative, so callers resolve it
     * against the response href.
     */
    public final static ElementDescriptor addMember = ElementDescriptor.register(QualifiedName.get("DAV:", "add-member"), new UriObjectBuilder(DavElements.href));

}
