/*
 * Reads an asset file fully into memory and returns it as UTF-8 text for an info dialog. It
 * returns null when the file can't be opened or read.
 */
package org.dmfs.android.info;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;


/**
 * An {@link InfoItem} that shows an HTML file of the app's assets. A missing file shows nothing.
 */
public final class HtmlAsset implements InfoItem
{
	private final String fileName;


	private HtmlAsset(String fileName)
	{
		this.fileName = fileName;
	}


	public static HtmlAsset fromAsset(String fileName)
	{
		return new HtmlAsset(fileName);
	}


	@Override
	public String getHtml(Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(fileName);
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// read returns -1 only at the end of the stream, so a read of 0 bytes keeps the
				// loop going.
				while ((read = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// InfoDialog skips null parts, so an asset that is missing or can't be read adds
			// nothing to the dialog.
			return null;
		}
	}
}
