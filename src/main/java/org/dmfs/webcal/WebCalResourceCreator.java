package org.dmfs.webcal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CREATOR is required for {@link Parcelable} classes.
 * 
 * 
 */
final class WebCalResourceCreator implements Parcelable.Creator
{
	/**
	 * Restore parcelable into class.
	 * 
	 * @param source
	 *            source to restore from.
	 * @return the restored resource.
	 */
	@Override
	public final Object createFromParcel(Parcel source)
	{
		// Creates an empty resource and fills it from the parcel, which must be read in the order
		// the resource writes its fields.
		WebCalResource factualResource = new WebCalResource((byte) 0);
		factualResource.readFromParcel(source);
		return factualResource;
	}


	@Override
	public final Object[] newArray(int size)
	{
		// The array is typed as WebCalResource so callers can cast it to WebCalResource[].
		return new WebCalResource[size];
	}
}
