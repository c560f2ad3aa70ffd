package external.android.provider;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Container for a row in an entity.
 *
 */

public final class EntityRow
{
    public final Uri uri;
    public final ContentValues values;

    /**
     * Keeps the given references as they are, with no copy or null check.
     */
    public EntityRow(Uri u, ContentValues cv)
    {
        uri = u;
        values = cv;
    }
}
