/*
 * Rebuilds AnonymousSecret instances for the Parcelable machinery by creating an empty secret and
 * letting it read its own state from the parcel.
 */
package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implementation of Parcalable.Creater for our {@link AnonymousSecret}
 * 
 */
final class AnonymousSecretCreator implements Parcelable.Creator
{

	@Override
	public final Object createFromParcel(Parcel in)
	{
		AnonymousSecret result = new AnonymousSecret();
		// Fields must be read in the same order writeToParcel wrote them.
		result.readFromParcel(in);
		return result;
	}


	@Override
	public final Object[] newArray(int size)
	{
		return new AnonymousSecret[size];
	}

}
