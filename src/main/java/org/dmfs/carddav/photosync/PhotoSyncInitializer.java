package org.dmfs.carddav.photosync;

import android.content.Context;


/**
 * Sets up the photo sync before a contact sync.
 */
public final class PhotoSyncInitializer
{
	private PhotoSyncInitializer()
	{
	}


	public static void initialize(Context context)
	{
		PhotoSyncConfig.initialize(context);
	}
}
