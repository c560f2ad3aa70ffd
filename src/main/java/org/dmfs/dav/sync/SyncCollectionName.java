package org.dmfs.dav.sync;

import org.dmfs.xml.QualifiedName;

/**
 * The name of the sync-collection report.
 */
public final class SyncCollectionName
{

    /**
     * The same name is used by both the filter descriptor and the report descriptor.
     */
    public final static QualifiedName syncCollectionName = QualifiedName.get("DAV:", "sync-collection");

}
