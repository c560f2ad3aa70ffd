package org.dmfs.dav.requests;

import java.net.URI;
import java.util.Date;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.message.BasicHeaderValueParser;


/**
 * A HEAD request.
 */
public final class HeadRequest extends DavRequest
{
	public HeadRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "HEAD";
	}


	@Override
	public boolean isSafe()
	{
		return true;
	}


	public String getContentType()
	{
		return getResponseHeader("Content-Type");
	}


	/**
	 * @return The time of the Last-Modified header in milliseconds or -1 if there is none.
	 */
	public long getLastModified()
	{
		Date date = DateUtils.parseDate(String.valueOf(getResponseHeader("Last-Modified")));
		return date == null ? -1 : date.getTime();
	}


	/**
	 * @return The file name of the Content-Disposition header, else the last segment of the path.
	 */
	public String getFileName()
	{
		String disposition = getResponseHeader("Content-Disposition");
		if (disposition != null)
		{
			for (HeaderElement element : BasicHeaderValueParser.parseElements(disposition, null))
			{
				NameValuePair fileName = element.getParameterByName("filename");
				if (fileName != null)
				{
					return fileName.getValue();
				}
			}
		}
		String path = getURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
