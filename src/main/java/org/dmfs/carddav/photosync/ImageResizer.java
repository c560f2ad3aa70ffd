package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;


/**
 * Brings a downloaded photo into the form the contacts provider keeps: square, no larger than a given size, compressed.
 */
public final class ImageResizer
{
	private Bitmap bitmap;

	private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;


	/**
	 * Decode the given image.
	 * 
	 * @throws IllegalArgumentException
	 *             if the data is no image.
	 */
	public ImageResizer(byte[] imageData)
	{
		bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (bitmap == null)
		{
			throw new IllegalArgumentException("not an image");
		}
	}


	/**
	 * Set the format of {@link #compress(int)}.
	 */
	public void setFormat(Bitmap.CompressFormat format)
	{
		this.format = format;
	}


	/**
	 * Crop the image to the square in its middle.
	 */
	public void normalize()
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width != height)
		{
			int edge = Math.min(width, height);
			bitmap = Bitmap.createBitmap(bitmap, (width - edge) / 2, (height - edge) / 2, edge, edge);
		}
	}


	/**
	 * Scale the image down to fit into the given size, keeping its aspect ratio. Smaller images stay as they are.
	 */
	public void setSize(int maxWidth, int maxHeight)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > maxWidth || height > maxHeight)
		{
			float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
		}
	}


	/**
	 * Returns the longer edge of the image.
	 */
	public int getDimension()
	{
		return Math.max(bitmap.getWidth(), bitmap.getHeight());
	}


	/**
	 * Returns the image in the current format at the given quality (0-100).
	 */
	public byte[] compress(int quality)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}
}
