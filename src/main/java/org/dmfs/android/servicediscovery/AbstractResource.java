package org.dmfs.android.servicediscovery;

import android.net.Uri;
import android.os.Parcelable;


/**
 * A resource found on a server, like a calendar or an address book, that can be passed between activities.
 */
public abstract class AbstractResource implements Parcelable
{
	public abstract Uri getUri();


	public abstract String getDisplayName();
}
