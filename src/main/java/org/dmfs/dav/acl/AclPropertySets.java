package org.dmfs.dav.acl;

import org.dmfs.xml.ElementDescriptor;

/**
 * This class provides {@link ElementDescriptor}s to read WebDAV ACL properties from the server.
 * 
 */
public final class AclPropertySets
{
    /**
     * The property definition of DAV:current-user-privilege-set, which contains a DAV:privilege property of each privilege currently held by the current user.
     */
    public final static ElementDescriptor currentUserPrivilegeSet = AclProperties.currentUserPrivilegeSetProperty;

    /**
     * The property definition of DAV:principal-collection-set, which contains a set of HREFs.
     */
    public final static ElementDescriptor principalCollectionSet = AclProperties.principalCollectionSetProperty;
}
