package org.dmfs.dav.requests;

import java.net.URI;


/**
 * A POST request, used to add a member to a collection.
 */
public final class PostRequest extends PutRequest
{
	public PostRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "POST";
	}
}
