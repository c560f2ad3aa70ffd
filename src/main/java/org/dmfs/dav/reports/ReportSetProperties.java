package org.dmfs.dav.reports;

import org.dmfs.xml.ElementDescriptor;

/**
 * Class that provides the descriptor of the {@code <DAV:supported-report-set />} property.
 * 
 */
public final class ReportSetProperties
{
    /**
     * Property that is the set of supported reports in this WebDAV server resource.
     * 
     * <pre>
     * &lt;!ELEMENT supported-report-set (supported-report*) &gt;
     * </pre>
     */
    public final static ElementDescriptor supportedReportSet = ReportProperties.supportedReportSetProperty;
}
