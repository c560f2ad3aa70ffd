package org.dmfs.contacts.utils;

import android.graphics.Bitmap;

import org.dmfs.carddav.photosync.ImageResizer;


/**
 * Helpers for the photos of contacts.
 */
public final class ContactPhotoUtils
{
	private ContactPhotoUtils()
	{
	}


	/**
	 * Let the resizer keep the format of a photo: PNG stays PNG, everything else becomes JPEG.
	 * 
	 * @param format
	 *            The format of the photo as the vCard gives it (a MIME type such as "image/png" or a type such as "PNG"), may be <code>null</code>.
	 */
	public static void applyFormat(ImageResizer resizer, String format)
	{
		resizer.setFormat(format != null && format.toLowerCase().contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
	}
}
