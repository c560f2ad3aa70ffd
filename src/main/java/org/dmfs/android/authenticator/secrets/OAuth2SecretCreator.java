/*
 * Serves as OAuth2Secret.CREATOR: rebuilds a secret from a Parcel and allocates typed arrays of
 * it.
 */
package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implementation of Parcalable.Creater for our {@link OAuth2Secret}
 * 
 */
final class OAuth2SecretCreator implements Parcelable.Creator
{

	@Override
	public final Object createFromParcel(Parcel in)
	{
		// Created empty, then filled in by readFromParcel.
		OAuth2Secret result = new OAuth2Secret();
		result.readFromParcel(in);
		return result;
	}


	@Override
	public final Object[] newArray(int size)
	{
		return new OAuth2Secret[size];
	}

}
