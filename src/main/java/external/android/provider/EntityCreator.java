package external.android.provider;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * Creates {@link Entity} instances from a {@link Parcel}.
 */
final class EntityCreator implements Parcelable.Creator
{
	@Override
	public Object createFromParcel(Parcel p)
	{
		return new Entity(p, (byte) 0);
	}


	@Override
	public Object[] newArray(int size)
	{
		return new Entity[size];
	}
}
