package org.dmfs.carddav.photosync;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.provider.ContactsContract.DisplayPhoto;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.security.CertificateUtils;


/**
 * The settings of the photo sync: the size of the photos the contacts provider keeps and the digests of the photos it keeps.
 */
public final class PhotoSyncConfig
{
	/**
	 * The size of a photo if the contacts provider does not tell it.
	 */
	private final static int DEFAULT_IMAGE_SIZE = 720;

	private static PhotoSyncConfig instance;

	private final Context context;


	private PhotoSyncConfig(Context context)
	{
		this.context = context;
	}


	static synchronized void initialize(Context context)
	{
		if (instance == null)
		{
			instance = new PhotoSyncConfig(context.getApplicationContext());
		}
	}


	public static synchronized PhotoSyncConfig getInstance()
	{
		return instance;
	}


	/**
	 * Returns the largest edge of the photos the contacts provider keeps.
	 */
	public int getImageSize()
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[] { DisplayPhoto.DISPLAY_MAX_DIM }, null, null,
				null);
			if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0)
			{
				return cursor.getInt(0);
			}
		}
		catch (RuntimeException e)
		{
			// no such table, use the default
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return DEFAULT_IMAGE_SIZE;
	}


	/**
	 * Returns the hex digest of the full size photo with the given file id, or <code>null</code> if the provider has none.
	 */
	public String getDigest(String algorithm, long photoFileId)
	{
		if (photoFileId <= 0)
		{
			return null;
		}
		try
		{
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, photoFileId), "r");
			if (fd == null)
			{
				return null;
			}
			InputStream in = fd.createInputStream();
			try
			{
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					digest.update(buffer, 0, read);
				}
				return CertificateUtils.toHex("", digest.digest());
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | NoSuchAlgorithmException | RuntimeException e)
		{
			return null;
		}
	}
}
