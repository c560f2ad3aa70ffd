package org.dmfs.dav.reports;

import org.dmfs.dav.propset.PropertySetMerger;
import org.dmfs.http2.HttpMethod;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;

/**
 * This class implements property definitions for WebDAV reports.
 * 
 */
public final class ReportProperties
{
    /**
     * Method for a REPORT request.
     */
    public final static HttpMethod reportMethod = HttpMethod.ofSafeIdempotent("REPORT");
    /**
     * Definition of a DAV:report property used to define report properties.
     */
    public final static ElementDescriptor reportProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "report"), new SetObjectBuilder(
        QualifiedNameObjectBuilder.INSTANCE, (byte) 0));
    /**
     * Definition of the DAV:supported-report property that is a set of DAV:report properties to define a report.
     */
    public final static ElementDescriptor supportedReportProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "supported-report"),
        new PropertySetMerger(reportProperty));
    /**
     * Property definition for the DAV:supported-report-set property.
     */
    static final ElementDescriptor supportedReportSetProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "supported-report-set"),
        new PropertySetMerger(supportedReportProperty));
}
