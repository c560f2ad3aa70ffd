/*
 * Declares the operations a calendar resource adds to AbstractResource and sync-token access:
 * checks for supported reports and components, display name and color accessors, and access to the
 * server capabilities.
 */
package org.dmfs.dav.resources;

import org.dmfs.android.servicediscovery.AbstractResource;
import org.dmfs.calendar.ServerCapabilities;
import org.dmfs.xml.QualifiedName;

/**
 * An abstract class that represents a calendar flavour independent representation of a calendar.
 */
public abstract class AbstractCalendarResource extends AbstractResource implements SyncTokenAware
{

    public abstract boolean supportsReport(QualifiedName reportType);


    public abstract void setDisplayName(String displayName);


    public abstract boolean supportsComponent(CalendarComponent required);


    public abstract boolean isOnlyComponent(CalendarComponent required);


    public abstract Integer getColor();


    public abstract void setColor(int color);


    public abstract ServerCapabilities getConnectionInfo();

}
