/*
 * Holds a multistatus body: its response list, its description and its sync token. recycle resets
 * all of them so the object can be reused.
 */
package org.dmfs.dav.elements;

import java.net.URI;
import java.util.List;

import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.Recyclable;

public final class MultiStatus implements Recyclable
{
	List responses;

	String responseDescription;

	String syncToken;

	public static final ObjectBuilder SERIALIZER = new MultiStatusHandler();

	public MultiStatus()
	{
	}

	/**
	 * Makes each response's hrefs and location absolute against base. A multistatus with no
	 * responses is left unchanged.
	 */
	public void resolveUris(URI base)
	{
		if (responses != null)
		{
			for (Response response : (List<Response>) responses)
			{
				response.resolveUris(base);
			}
		}
	}

	@Override
	public void recycle()
	{
		if (responses != null)
		{
			responses.clear();
		}
		responseDescription = null;
		syncToken = null;
	}
}
