package org.dmfs.dav.sync;

import java.util.Map;

import org.dmfs.dav.PropertyCollection;
import org.dmfs.xml.builder.ObjectBuilder;

/**
 * A POJO to make <sync-token> and <sync-level> accessible to the property registry.
 */
public final class SyncReport extends PropertyCollection
{

    /**
     * The property handler for sync-collection reports.
     */
    final static ObjectBuilder handler = new SyncReportSetter();

    /**
     * The sync token.
     */
    String syncToken = "";

    /**
     * The sync level.
     */
    SyncLevel syncLevel = SyncLevel.one;

    /**
     * The value of the limit element.
     */
    Map extraProperties = null;


    /**
     * Restores the defaults so the same instance can be reused for the next report. The existing
     * maps are emptied rather than dropped.
     */
    @Override
    public final void reset()
    {
        syncToken = "";
        syncLevel = SyncLevel.one;
        if (extraProperties != null)
        {
            extraProperties.clear();
        }
        // properties may not have been created yet.
        if (properties != null)
        {
            properties.clear();
        }
    }
}
