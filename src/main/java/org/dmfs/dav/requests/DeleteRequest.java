/*
 * Sends a DELETE for one URI and reports itself unsafe, since it changes data on the server.
 */
package org.dmfs.dav.requests;

import java.net.URI;


/**
 * A DELETE request.
 */
public final class DeleteRequest extends DavRequest
{
	public DeleteRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "DELETE";
	}


	@Override
	public boolean isSafe()
	{
		return false;
	}
}
