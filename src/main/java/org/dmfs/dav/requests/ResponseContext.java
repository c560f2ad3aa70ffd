package org.dmfs.dav.requests;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;


/**
 * An OPTIONS request. It tells which DAV classes and which methods the server supports.
 */
public final class ResponseContext extends DavRequest
{
	public ResponseContext(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "OPTIONS";
	}


	@Override
	public boolean isSafe()
	{
		return true;
	}


	private boolean contains(String headerName, String token)
	{
		for (Header header : getResponseHeaders(headerName))
		{
			for (HeaderElement element : header.getElements())
			{
				if (element.getName().trim().equalsIgnoreCase(token))
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * @return <code>true</code> if the DAV header lists the given class, like "1" or "calendar-access".
	 */
	public boolean hasDavClass(String davClass)
	{
		return contains("DAV", davClass);
	}


	public boolean allowsMethod(String method)
	{
		return contains("Allow", method);
	}


	public boolean hasNoDavHeaders()
	{
		return getResponseHeaders("DAV").length == 0;
	}
}
