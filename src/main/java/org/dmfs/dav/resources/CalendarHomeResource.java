/*
 * Represents a calendar home that carries no data: sync token, URI and display name are always
 * null, and writeToParcel writes nothing, so its parcel form is empty.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;

import org.dmfs.android.servicediscovery.AbstractResource;

/**
 * A representation of one owner's calendar home.
 */
public class CalendarHomeResource extends AbstractResource implements SyncTokenAware
{
    @Override
    public final String getSyncToken()
    {
        return null;
    }


    @Override
    public final Uri getUri()
    {
        return null;
    }


    @Override
    public final String getDisplayName()
    {
        return null;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
