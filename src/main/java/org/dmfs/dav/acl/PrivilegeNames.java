/*
 * Holds the QualifiedName constants, all in the DAV: namespace, that name WebDAV privileges;
 * AclProperties registers most of them as children of the privilege element.
 */
package org.dmfs.dav.acl;

import org.dmfs.xml.QualifiedName;

/**
 * A set of WebDAV privilege names.
 * 
 */
public final class PrivilegeNames
{
    /**
     * This is the same QualifiedName as the DAV:all pseudo-principal element, so its meaning
     * depends on whether it appears inside a privilege element.
     */
    public final static QualifiedName all = QualifiedName.get("DAV:", "all");

    public final static QualifiedName bind = QualifiedName.get("DAV:", "bind");

    public final static QualifiedName read = QualifiedName.get("DAV:", "read");

    public final static QualifiedName readAcl = QualifiedName.get("DAV:", "read-acl");

    public final static QualifiedName readCurrentUserPrivilegeSet = QualifiedName.get("DAV:", "read-current-user-privilege-set");

    public final static QualifiedName write = QualifiedName.get("DAV:", "write");

    public final static QualifiedName writeAcl = QualifiedName.get("DAV:", "write-acl");

    public final static QualifiedName writeProperties = QualifiedName.get("DAV:", "write-properties");

    public final static QualifiedName writeContent = QualifiedName.get("DAV:", "write-content");

    public final static QualifiedName unbind = QualifiedName.get("DAV:", "unbind");

    public final static QualifiedName unlock = QualifiedName.get("DAV:", "unlock");
}
