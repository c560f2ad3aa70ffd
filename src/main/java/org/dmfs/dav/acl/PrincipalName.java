package org.dmfs.dav.acl;

import org.dmfs.xml.QualifiedName;

/**
 * The element name {@code {DAV:}principal}.
 * 
 */
public final class PrincipalName
{
    /**
     * AclProperties registers the DAV:principal descriptor under this name.
     */
    public final static QualifiedName principalName = QualifiedName.get("DAV:", "principal");
}
