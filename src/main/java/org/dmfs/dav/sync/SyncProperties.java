package org.dmfs.dav.sync;

import org.dmfs.dav.reports.ReportProperties;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * All properties of sync.
 */
public final class SyncProperties
{

    /**
     * This property is used with {@link org.dmfs.dav.reports.ReportProperties#reportProperty} to generate a sync-collection report.
     */
    public final static ElementDescriptor syncCollectionFilter = ElementDescriptor.register(SyncCollectionName.syncCollectionName,
            QualifiedNameObjectBuilder.INSTANCE, ReportProperties.reportProperty);

    /**
     * The sync-collection report element, built into a {@link SyncReport}.
     */
    public final static ElementDescriptor syncCollectionReport = ElementDescriptor.register(SyncCollectionName.syncCollectionName, SyncReport.handler);

    /**
     * The sync-token property.
     */
    public static final ElementDescriptor syncTokenProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "sync-token"), StringObjectBuilder.INSTANCE);

    /**
     * The sync-level property.
     */
    public final static ElementDescriptor syncLevelProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "sync-level"), SyncLevel.converter);

}
