package org.dmfs.dav.bind;

import org.dmfs.xml.ElementDescriptor;

/**
 * A property that represents the stable id of a resource.
 */
public final class ResourceIdProperty
{

    /**
     * This is a public alias, because BindProperties.resourceId is package-private.
     */
    public final static ElementDescriptor resourceIdAlias = BindProperties.resourceId;

}
