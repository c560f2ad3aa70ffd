/*
 * Recreates CardDavAddressbookResource instances from a Parcel: an empty instance from the
 * package-visible constructor is filled by readFromParcel, and newArray returns typed arrays.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper class to create an CardDavAddressbookResource from a Parcel.
 */
final class CardDavAddressbookResourceCreator implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel in)
    {
        CardDavAddressbookResource resource = new CardDavAddressbookResource((byte) 0);
        resource.readFromParcel(in);
        return resource;
    }


    @Override
    public final Object[] newArray(int size)
    {
        return new CardDavAddressbookResource[size];
    }
}
