package org.dmfs.dav.sync;

import org.dmfs.xml.ElementDescriptor;

/**
 * Allows using the same name to declare the sync-token of a collection.
 */
public final class SyncTokenAlias
{

    /**
     * Alias for the sync-token property.
     */
    public final static ElementDescriptor syncTokenAliasProperty = SyncProperties.syncTokenProperty;

}
