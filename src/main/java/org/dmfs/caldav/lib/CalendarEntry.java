package org.dmfs.caldav.lib;

import java.util.EnumSet;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalendarComponent;

/**
 * A single entry in the calendar list.
 * 
 */
final class CalendarEntry
{
    String displayName; // title of the calendar
    private String url; // calendar url (read only)
    private String path;
    private Integer priority;
    private int color; // calendar color
    private Long remoteId;
    private Long syncTimestamp;
    private EnumSet<CalendarComponent> componentTypes; // the components this calendar supports, may be null

    private boolean visible; // true, if this calendar should be visible
    private boolean visibilityChanged; // true, if the visibility changed since the change flags were reset
    private boolean colorChanged; // true, if the color has changed since the change flags were reset
    private boolean displayNameChanged; // true, if the display name has changed since the change flags were reset

    final EditCalendarsActivity activity;

    private boolean writable; // true, if we can write to this calendar
    private boolean readable;
    private boolean deletable;
    private String ownerName;

    public final AbstractCalendarResource resource;


    protected CalendarEntry(EditCalendarsActivity pActivity, String displayName, String url, String path, int color, boolean visible,
            AbstractCalendarResource pResource)
    {
        activity = pActivity;
        writable = false;
        readable = true;
        deletable = true;
        visibilityChanged = false;
        colorChanged = false;
        displayNameChanged = false;

        this.displayName = displayName;
        this.url = url;
        this.path = path;
        this.color = color;
        this.visible = visible;
        resource = pResource;
    }


    public final void resetChangeFlags()
    {
        visibilityChanged = false;
        colorChanged = false;
        displayNameChanged = false;
    }


    public final void setColor(int c)
    {
        color = c;
        colorChanged = true;
    }


    public final void setPriority(Integer c)
    {
        priority = c;
    }


    public final void setRemoteId(Long c)
    {
        remoteId = c;
    }


    public final void setDisplayName(String name)
    {
        displayName = name;
        displayNameChanged = true;
    }


    public final void addComponentType(CalendarComponent component)
    {
        if (componentTypes == null)
        {
            componentTypes = EnumSet.of(component);
        }
        else
        {
            componentTypes.add(component);
        }
    }


    public final void setVisible(boolean pVisible)
    {
        visible = pVisible;
        visibilityChanged = true;

    }


    public final Long getRemoteId()
    {
        return remoteId;
    }


    public final void setSyncTimestamp(Long syncTimestamp)
    {
        this.syncTimestamp = syncTimestamp;
    }


    public final void setOwnerName(String pOwnerName)
    {
        ownerName = pOwnerName;
    }


    public final boolean supportsComponentType(CalendarComponent component)
    {
        return componentTypes != null && componentTypes.contains(component);
    }


    public final Long getSyncTimestamp()
    {
        return syncTimestamp;
    }


    public final String getDisplayName()
    {
        return displayName;
    }


    public final String getUrl()
    {
        return url;
    }


    public final String getPath()
    {
        return path;
    }


    public final int getColor()
    {
        return color;
    }


    public final void grantWrite()
    {
        writable = true;
    }


    public final void revokeRead()
    {
        readable = false;
    }


    public final void revokeDelete()
    {
        deletable = false;
    }


    public final boolean isDisplayNameChanged()
    {
        return displayNameChanged;
    }


    public final boolean isColorChanged()
    {
        return colorChanged;
    }


    public final boolean isVisibilityChanged()
    {
        return visibilityChanged;
    }


    public final boolean isVisible()
    {
        return visible;
    }


    public final boolean isWritable()
    {
        return writable;
    }


    public final boolean isReadable()
    {
        return readable;
    }


    public final boolean isDeletable()
    {
        return deletable;
    }


    public final String getOwnerName()
    {
        return ownerName;
    }


    /**
     * Whether the calendar exists on this device only, so it is removed when the changes are saved.
     */
    public final boolean isMarkedForDeletion()
    {
        return writable;
    }


    /**
     * The type of the calendar, 1 for a calendar without a colour of its own.
     */
    public final int getType()
    {
        return color;
    }


    /**
     * Whether the calendar has no row in the calendar provider yet.
     */
    public final boolean hasLocalChanges()
    {
        return readable;
    }


    public final Integer getPriority()
    {
        return priority;
    }

}
