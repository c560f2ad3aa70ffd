/*
 * Serializes a ContentValues map plus a list of rows, each a Uri paired with its own
 * ContentValues, to and from an Android Parcel. The private constructor reads exactly the layout
 * that writeToParcel writes: the main values, then a row count, then each row's Uri followed by
 * its values. The package-private two-argument constructor exposes this reading path to the
 * creator, and toString renders the same data as text.
 */
package external.android.provider;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Container for an entity.
 *
 */

public final class Entity implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new EntityCreator();
    private final ContentValues values;
    private final ArrayList rows;


    private Entity(Parcel p)
    {
        values = (ContentValues) ContentValues.CREATOR.createFromParcel(p);
        // The count tells how many Uri/ContentValues pairs follow; for example, N = 2 reads Uri,
        // values, Uri, values in that order.
        int N = p.readInt();
        rows = new ArrayList(N);
        for (int i = 0; i < N; i++)
        {
            Uri uri = (Uri) Uri.CREATOR.createFromParcel(p);
            ContentValues values = (ContentValues) ContentValues.CREATOR.createFromParcel(p);
            rows.add(new EntityRow(uri, values));
        }
    }

    /**
     * Used by the parcel creator.
     */
    Entity(Parcel p, byte unused)
    {
        this(p);
    }

    public final int describeContents()
    {
        return 0;
    }

    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Entity: ").append(values);
        java.util.Iterator iterator = rows.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            EntityRow entityrow = (EntityRow) iterator.next();
            sb.append("\n  ").append(entityrow.uri);
            sb.append("\n  -> ").append(entityrow.values);
        } while (true);
        return sb.toString();
    }

    public final void writeToParcel(Parcel p, int i)
    {
        values.writeToParcel(p, 0);
        // The size must be written before the rows and the pair order kept, or the Parcel
        // constructor will misread the data.
        p.writeInt(rows.size());
        java.util.Iterator iterator = rows.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            EntityRow entityrow = (EntityRow) iterator.next();
            entityrow.uri.writeToParcel(p, 0);
            entityrow.values.writeToParcel(p, 0);
        } while (true);
    }

}
