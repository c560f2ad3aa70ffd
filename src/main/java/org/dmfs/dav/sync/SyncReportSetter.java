/*
 * Fills and writes the fields of a SyncReport for the sync-collection report element. While
 * parsing, each built child value is stored in the report field that matches its descriptor, and
 * other children are ignored. When writing, sync-token and sync-level always come first, then the
 * limit element if it has entries, then prop.
 */
package org.dmfs.dav.sync;

import java.io.IOException;
import java.util.Map;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.dav.query.QueryProperties;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class SyncReportSetter extends AbstractObjectBuilder
{

    @Override
    public final Object updateChild(Object state, ElementDescriptor element, Object object, ParserContext parseContext)
    {
        SyncReport report = (SyncReport) state;
        // Descriptors are compared by reference, so only the registered instances match, and a
        // repeated child replaces the earlier value.
        if (element == SyncProperties.syncTokenProperty)
        {
            report.syncToken = (String) object;
        }
        else if (element == SyncProperties.syncLevelProperty)
        {
            report.syncLevel = (SyncLevel) object;
        }
        else if (element == DavElements.prop)
        {
            report.properties = (Map) object;
        }
        else if (element == QueryProperties.limit)
        {
            report.extraProperties = (Map) object;
        }
        return report;
    }


    @Override
    public final void writeChildren(ElementDescriptor element, Object object, ChildWriter serializer, SerializerContext parseContext)
            throws IOException, SerializerException
    {
        SyncReport report = (SyncReport) object;
        serializer.writeChild(SyncProperties.syncTokenProperty, report.syncToken, parseContext);
        serializer.writeChild(SyncProperties.syncLevelProperty, report.syncLevel, parseContext);
        // Only a null or empty limit map is left out; sync-token, sync-level and prop are written
        // even when empty or null.
        if (report.extraProperties != null && report.extraProperties.size() > 0)
        {
            serializer.writeChild(QueryProperties.limit, report.extraProperties, parseContext);
        }
        serializer.writeChild(DavElements.prop, report.properties, parseContext);
    }
}
