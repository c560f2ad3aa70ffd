/*
 * Holds the properties of one CalDAV calendar collection, built either from a DavMultiStatus or
 * from a parsed Response, and passed between components as a Parcelable. Both constructors make
 * the href end with a slash, fall back to the last path segment for an empty display name, map
 * component names to CalendarComponent values, and resolve the add-member URI against the
 * collection URI. Only the Response path also fills the sync token, report set and server
 * capabilities. writeToParcel and readFromParcel share one fixed field order.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.dmfs.calendar.ServerCapabilities;
import org.dmfs.dav.acl.AclPropertySets;
import org.dmfs.dav.addmember.AddMemberProperties;
import org.dmfs.dav.bind.ResourceIdProperty;
import org.dmfs.dav.caldav.CalDavPropertyAliases;
import org.dmfs.dav.requests.ResponseContext;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Response;
import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiValueProperty;
import org.dmfs.dav.multistatus.PrivilegeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.dav.properties.CalendarProperties;
import org.dmfs.dav.reports.ReportSetProperties;
import org.dmfs.dav.sync.SyncTokenAlias;
import org.dmfs.log.Log2;
import org.dmfs.xml.QualifiedName;

/**
 * Represents a calendar resource.
 */
public class CalDavCalendarResource extends AbstractCalendarResource implements Parcelable, PrivilegeAware
{
    private Uri uri;
    private Integer color;
    private String displayName;
    private String syncToken;
    /**
     * Null when no component set was reported; supportsComponent then treats every component as
     * supported, as it does for an empty set.
     */
    private EnumSet components;
    /**
     * Set of QualifiedName; null makes supportsReport return false for every report.
     */
    private Set reportTypes;
    /**
     * Set of QualifiedName; null or empty makes supportsPrivilege accept every privilege.
     */
    private Set privileges;
    /**
     * Absolute URI resolved against uri, or null when the server sent none.
     */
    private URI addMemberUri;
    private String resourceId;
    /**
     * Set only by the Response constructor and not written to a parcel, so a copy read back from a
     * parcel returns null here.
     */
    private ServerCapabilities connectionInfo;

    private CalDavCalendarResource()
    {
    }


    /**
     * Used by CalDavCalendarResourceCreator; the byte only selects this overload, and all fields
     * stay null until readFromParcel fills them.
     */
    CalDavCalendarResource(byte unused)
    {
        this();
    }


    /**
     * Looks properties up by local name and namespace; the sync token, report types and server
     * capabilities stay null on this path.
     */
    public CalDavCalendarResource(DavMultiStatus multiStatus)
    {
        // always make sure the collection href ends with a slash
        String sanitizedUri = multiStatus.getHref().toString();
        // The trailing slash lets relative add-member paths resolve inside the collection:
        // resolving "x" against "/cal" gives "/x", but against "/cal/" it gives "/cal/x".
        sanitizedUri = sanitizedUri.endsWith("/") ? sanitizedUri : sanitizedUri + "/";
        uri = Uri.parse(sanitizedUri);

        DavProperty property = multiStatus.getProperty("displayname");
        if (property instanceof TextProperty)
        {
            displayName = ((TextProperty) property).getValue();
        }
        if (TextUtils.isEmpty(displayName))
        {
            // displayname not set or empty - use the last path segment instead
            String normalizedHref = uri.getPath();
            // Drops the one trailing slash, then keeps the text after the last slash:
            // "/dav/home/work/" becomes "/dav/home/work" and then "work". The root path "/" yields
            // an empty name.
            normalizedHref = normalizedHref.substring(0, normalizedHref.length() + (normalizedHref.endsWith("/") ? -1 : 0));
            displayName = normalizedHref.substring(normalizedHref.lastIndexOf("/") + 1);
        }

        // The color lives in the Apple iCal namespace and is turned into an int by parseColor; it
        // stays null if it is absent or cannot be parsed.
        property = multiStatus.getProperty("calendar-color", "http://apple.com/ns/ical/");
        if (property instanceof TextProperty)
        {
            color = parseColor(((TextProperty) property).getValue());
        }

        property = multiStatus.getProperty(MultiValueProperty.propertyName(), "urn:ietf:params:xml:ns:caldav");
        if (property instanceof MultiValueProperty)
        {
            // we got a valid supported-calendar-component-set
            components = EnumSet.noneOf(CalendarComponent.class);
            // Each name is tried as written, then upper-cased; names that match neither are logged
            // and skipped, so the set can end up empty, which supportsComponent treats as no
            // restriction.
            for (String component : (Set<String>) ((MultiValueProperty) property).getValues())
            {
                try
                {
                    components.add(CalendarComponent.valueOf(component));
                }
                catch (IllegalArgumentException ex)
                {
                    // try a capitalized component name...
                    try
                    {
                        // Locale.ENGLISH keeps the upper-casing independent of the device locale,
                        // so "vevent" always becomes "VEVENT".
                        components.add(CalendarComponent.valueOf(component.toUpperCase(Locale.ENGLISH)));
                    }
                    catch (IllegalArgumentException ex2)
                    {
                        Log2.error("CalDavCalendarResource", "unknown component type " + component);
                        // ignore
                    }
                }
            }
        }

        property = multiStatus.getProperty(PrivilegeProperty.propertyName(), "DAV:");
        if (property instanceof PrivilegeProperty)
        {
            // Each privilege name is placed in the DAV: namespace; a name that QualifiedName.get
            // rejects with IllegalArgumentException is logged and skipped.
            privileges = new HashSet(16);
            // we got a valid privilege set
            for (String privilege : (Set<String>) ((PrivilegeProperty) property).getPrivileges())
            {
                try
                {
                    privileges.add(QualifiedName.get("DAV:", privilege));
                }
                catch (IllegalArgumentException e)
                {
                    Log2.info("CalDavCalendarResource", "ignoring unknown privilege " + privilege);
                    // ignore
                }
            }
        }

        property = multiStatus.getProperty("add-member");
        // Only a non-empty value is resolved, against the slash-terminated collection URI; an
        // absolute value replaces the base entirely.
        if (property instanceof TextProperty && !((TextProperty) property).isEmpty())
        {
            String path = ((TextProperty) property).getValue();
            if (!TextUtils.isEmpty(path))
            {
                URI baseUri = URI.create(uri.toString());
                addMemberUri = baseUri.resolve(path);

                Log2.verbose("CalDavCalendarResource", "got add-member uri: " + addMemberUri.toASCIIString());
            }
        }

        property = multiStatus.getProperty("resource-id");
        if (property instanceof TextProperty && !((TextProperty) property).isEmpty())
        {
            resourceId = ((TextProperty) property).getValue();
        }

    }


    /**
     * Records the server capabilities first, then throws IllegalArgumentException for any response
     * whose status is not -1.
     */
    public CalDavCalendarResource(Response response, ResponseContext context)
    {
        connectionInfo = new ServerCapabilities(response, context);

        if (response.getStatus() != -1)
        {
            throw new IllegalArgumentException("Can not create resource from error response");
        }

        // always make sure the collection href ends with a slash
        String sanitizedUri = response.getHref().toString();
        sanitizedUri = sanitizedUri.endsWith("/") ? sanitizedUri : sanitizedUri + "/";
        uri = Uri.parse(sanitizedUri);

        Object displayNameOb = response.getProperty(DavProperties.displayName);
        displayName = TextUtils.isEmpty((String) displayNameOb) ? null : (String) displayNameOb;

        if (TextUtils.isEmpty(displayName))
        {
            // displayname not set or empty - use the last path segment instead
            String normalizedHref = uri.getPath();
            normalizedHref = normalizedHref.substring(0, normalizedHref.length() + (normalizedHref.endsWith("/") ? -1 : 0));
            displayName = normalizedHref.substring(normalizedHref.lastIndexOf("/") + 1);
        }
        color = (Integer) response.getProperty(CalendarProperties.calendarColor);
        reportTypes = (Set) response.getProperty(ReportSetProperties.supportedReportSet);
        syncToken = (String) response.getProperty(SyncTokenAlias.syncTokenAliasProperty);

        // A missing token, or one shorter than two characters, is replaced by the ctag, which may
        // itself be null.
        if (syncToken == null || syncToken.length() < 2)
        {
            // try ctag instead if no sync-token is there
            syncToken = (String) response.getProperty(CalendarProperties.ctag);
        }

        Set componentsSet = (Set) response.getProperty(CalDavPropertyAliases.supportedCalendarComponentSet);
        if (componentsSet != null)
        {
            // we got a valid supported-calendar-component-set
            components = EnumSet.noneOf(CalendarComponent.class);
            // Null entries are skipped; other names follow the same as-written then upper-cased
            // lookup as the multistatus constructor.
            for (String component : (Set<String>) componentsSet)
            {
                if (component != null)
                {
                    try
                    {
                        components.add(CalendarComponent.valueOf(component));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // try a capitalized component name...
                        try
                        {
                            components.add(CalendarComponent.valueOf(component.toUpperCase(Locale.ENGLISH)));
                        }
                        catch (IllegalArgumentException ex2)
                        {
                            Log2.error("CalDavCalendarResource", "unknown component type " + component);
                            // ignore
                        }
                    }
                }
            }
        }

        privileges = (Set) response.getProperty(AclPropertySets.currentUserPrivilegeSet);

        resourceId = (String) response.getProperty(ResourceIdProperty.resourceIdAlias);

        // The add-member property points to a new member URI. The returned value can be null.
        addMemberUri = (URI) response.getProperty(AddMemberProperties.addMember);
        // URI.resolve returns an absolute add-member URI unchanged and makes a relative one
        // absolute under the collection.
        if (addMemberUri != null)
        {
            // make a relative path absolute
            addMemberUri = URI.create(uri.toString()).resolve(addMemberUri);
        }

    }


    /**
     * Turns a hex color with an optional leading "#" into an opaque ARGB int. More than six digits
     * are read as RRGGBBAA: the low byte is shifted out and full alpha is set, so "#FF000080"
     * gives 0xFFFF0000. Six or fewer digits just get alpha 0xFF, so "00FF00" gives 0xFF00FF00, and
     * "F00" gives 0xFF000F00 without shorthand expansion. Null or non-hex input returns null.
     */
    private static Integer parseColor(String colorVal)
    {
        Integer result = null;
        if (colorVal != null)
        {
            if (colorVal.startsWith("#"))
            {
                colorVal = colorVal.substring(1);
            }
            long val;
            try
            {
                val = Long.parseLong(colorVal, 16);
                if (colorVal.length() > 6)
                {
                    result = (int) val >> 8 & 0xffffff | 0xff000000;
                }
                else
                {
                    result = (int) val | 0xff000000;
                }
            }
            catch (NumberFormatException e)
            {
                Log2.debug("CalDavCalendarResource", "error in color " + colorVal);
                // ignore, color stays at default
            }

        }
        return result;
    }

    public final static Creator CREATOR = new CalDavCalendarResourceCreator();


    @Override
    public final Uri getUri()
    {
        return uri;
    }


    @Override
    public final void setColor(int color)
    {
        this.color = color;
    }


    /**
     * Must read in exactly the order writeToParcel writes: uri, display name, sync token, resource
     * id, color, counted report types, counted privileges, components, add-member URI. A count of
     * zero leaves the set null, so an empty set comes back as null.
     */
    public final void readFromParcel(Parcel in)
    {
        uri = in.readParcelable(getClass().getClassLoader());
        displayName = in.readString();
        syncToken = in.readString();
        resourceId = in.readString();
        color = (Integer) in.readSerializable();

        int count = in.readInt();
        if (count > 0)
        {
            reportTypes = new HashSet(16);
            for (int i = 0; i < count; ++i)
            {
                // Java evaluates the arguments left to right, so the namespace is read before the
                // name, matching the write order.
                reportTypes.add(QualifiedName.get(in.readString(), in.readString()));

            }
        }

        count = in.readInt();
        if (count > 0)
        {
            privileges = new HashSet<QualifiedName>(16);
            for (int i = 0; i < count; ++i)
            {
                privileges.add(QualifiedName.get(in.readString(), in.readString()));
            }
        }

        components = (EnumSet) in.readSerializable();
        addMemberUri = (URI) in.readSerializable();
    }


    @Override
    public final void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }


    @Override
    public final boolean supportsComponent(CalendarComponent required)
    {
        return components == null || components.size() == 0 || components.contains(required);
    }


    @Override
    public final boolean supportsPrivilege(Privilege required)
    {
        // Enum names use underscores where DAV: privilege names use hyphens, so write_content is
        // looked up as DAV: write-content.
        QualifiedName requiredPrivilege = QualifiedName.get("DAV:", required.toString().replace('_', '-'));
        return privileges == null || privileges.size() == 0 || privileges.contains(requiredPrivilege);
    }


    @Override
    public final boolean supportsReport(QualifiedName reportType)
    {
        // Unlike components and privileges, a missing report set means no report is supported.
        return reportTypes != null && reportTypes.contains(reportType);
    }


    @Override
    public final String getDisplayName()
    {
        return displayName;
    }


    @Override
    public final boolean isOnlyComponent(CalendarComponent required)
    {
        return components != null && components.size() == 1 && supportsComponent(required);
    }


    @Override
    public final Integer getColor()
    {
        return color;
    }


    @Override
    public final ServerCapabilities getConnectionInfo()
    {
        return connectionInfo;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * @return the resource-id. Returns null if not set by the server.
     */
    public final String getResourceId()
    {
        return resourceId;
    }


    @Override
    public boolean equals(Object object)
    {
        // Identity is the normalized collection URI alone; a resource with a null uri equals
        // nothing, and hashCode uses 0 for that case.
        return object instanceof CalDavCalendarResource && uri != null && uri.equals(((CalDavCalendarResource) object).uri);
    }


    @Override
    public final String getSyncToken()
    {
        return syncToken;
    }


    public final URI getAddMemberUri()
    {
        return addMemberUri;
    }


    @Override
    public int hashCode()
    {
        return uri == null ? 0 : uri.hashCode();
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // This order is the contract that readFromParcel reads back.
        parcel.writeParcelable(uri, flags);
        parcel.writeString(displayName);
        parcel.writeString(syncToken);
        parcel.writeString(resourceId);
        parcel.writeSerializable(color);

        if (reportTypes != null)
        {
            // The size comes first so the reader knows how many namespace and name pairs follow; a
            // null set is written as count zero.
            parcel.writeInt(reportTypes.size());
            for (QualifiedName type : (Set<QualifiedName>) reportTypes)
            {
                parcel.writeString(type.namespace);
                parcel.writeString(type.name);
            }
        }
        else
        {
            parcel.writeInt(0);
        }

        if (privileges != null)
        {
            parcel.writeInt(privileges.size());
            for (QualifiedName privilege : (Set<QualifiedName>) privileges)
            {
                parcel.writeString(privilege.namespace);
                parcel.writeString(privilege.name);
            }
        }
        else
        {
            parcel.writeInt(0);
        }

        parcel.writeSerializable(components);
        parcel.writeSerializable(addMemberUri);
    }
}
