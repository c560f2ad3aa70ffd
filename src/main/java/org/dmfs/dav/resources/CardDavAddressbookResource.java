/*
 * Holds the properties of one CardDAV address book collection read from a parsed Response, and
 * passes them between components as a Parcelable. The constructor makes the href end with a slash,
 * falls back to the last path segment for an empty display name, and takes the report types, the
 * sync token or ctag, and the privileges from the response. writeToParcel and readFromParcel share
 * a fixed field order, and the creator builds an empty instance before calling readFromParcel.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.android.servicediscovery.AbstractResource;
import org.dmfs.dav.acl.AclPropertySets;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Response;
import org.dmfs.dav.properties.CalendarProperties;
import org.dmfs.dav.reports.ReportSetProperties;
import org.dmfs.dav.sync.SyncTokenAlias;
import org.dmfs.xml.QualifiedName;

public class CardDavAddressbookResource extends AbstractResource implements Parcelable, PrivilegeAware, SyncTokenAware
{
    private Uri uri;
    private String displayName;
    private String syncToken;
    /**
     * Set of QualifiedName; null makes supportsReport return false for every report.
     */
    private Set reportTypes;
    /**
     * Set of QualifiedName; null or empty means every privilege is treated as granted.
     */
    private Set privileges;

    private CardDavAddressbookResource()
    {
    }


    /**
     * Used by CardDavAddressbookResourceCreator; the byte only selects this overload, and all
     * fields stay null until readFromParcel fills them.
     */
    CardDavAddressbookResource(byte unused)
    {
        this();
    }


    public CardDavAddressbookResource(Response response)
    {

        // Any response whose status is not -1 is rejected with IllegalArgumentException before any
        // field is set.
        if (response.getStatus() != -1)
        {
            throw new IllegalArgumentException("Can not create resource from error response");
        }
        // always make sure the collection href ends with a slash
        String sanitizedUri = response.getHref().toString();
        // The trailing slash marks the href as a collection, so the display name fallback below
        // and later relative resolution treat it as a directory.
        sanitizedUri = sanitizedUri.endsWith("/") ? sanitizedUri : sanitizedUri + "/";
        uri = Uri.parse(sanitizedUri);

        displayName = (String) response.getProperty(DavProperties.displayName);
        if (TextUtils.isEmpty(displayName))
        {
            // displayname not set or empty - use the last path segment instead
            String normalizedHref = uri.getPath();
            // Drops the trailing slash and keeps the last segment, so "/card/contacts/" yields
            // "contacts"; the root path yields an empty name.
            normalizedHref = normalizedHref.substring(0, normalizedHref.length() + (normalizedHref.endsWith("/") ? -1 : 0));
            displayName = normalizedHref.substring(normalizedHref.lastIndexOf("/") + 1);
        }

        reportTypes = (Set) response.getProperty(ReportSetProperties.supportedReportSet);

        syncToken = (String) response.getProperty(SyncTokenAlias.syncTokenAliasProperty);
        // A null, empty or one-character token falls back to the ctag, which may itself be null.
        if (TextUtils.isEmpty(syncToken) || syncToken.length() < 2)
        {
            // try ctag instead if no sync-token is there
            syncToken = (String) response.getProperty(CalendarProperties.ctag);
        }

        privileges = (Set) response.getProperty(AclPropertySets.currentUserPrivilegeSet);

    }


    @Override
    public final Uri getUri()
    {
        return uri;
    }


    public final static Creator CREATOR = new CardDavAddressbookResourceCreator();


    /**
     * Reads in exactly the order writeToParcel writes: uri, display name, sync token, then the
     * counted report types and privileges, each as namespace and name pairs. A count of zero
     * leaves the set null, so an empty set comes back as null.
     */
    public final void readFromParcel(Parcel in)
    {
        uri = in.readParcelable(getClass().getClassLoader());
        displayName = in.readString();
        syncToken = in.readString();

        int count = in.readInt();
        if (count > 0)
        {
            reportTypes = new HashSet(16);
            for (int i = 0; i < count; ++i)
            {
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
    }


    @Override
    public final boolean supportsPrivilege(Privilege required)
    {
        // Underscores in the enum name become hyphens, so read_acl is checked as DAV: read-acl.
        QualifiedName requiredName = QualifiedName.get("DAV:", required.toString().replace('_', '-'));
        return supportsPrivilegeName(requiredName);
    }


    /**
     * An absent or empty privilege set means no restriction, so any name passes.
     */
    public final boolean supportsPrivilegeName(QualifiedName required)
    {
        return privileges == null || privileges.size() == 0 || privileges.contains(required);
    }


    @Override
    public final String getDisplayName()
    {
        return displayName;
    }


    public final boolean supportsReport(QualifiedName reportType)
    {
        return reportTypes != null && reportTypes.contains(reportType);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public final String getSyncToken()
    {
        return syncToken;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Sets are written as a count followed by namespace and name pairs, with null written as
        // count zero, which readFromParcel relies on.
        parcel.writeParcelable(uri, flags);
        parcel.writeString(displayName);
        parcel.writeString(syncToken);

        if (reportTypes != null)
        {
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
    }
}
