package org.dmfs.dav.exceptions;

/**
 * A WebDAV request failed with an unexpected HTTP status.
 */
public class DavStatusException extends DavException
{
	/**
	 * The HTTP status code of the failed request.
	 */
	public final int statusCode;

	/**
	 * The name of the request that failed, like "sync-collection" or "PROPFIND".
	 */
	public final String method;


	public DavStatusException(int statusCode, String method, String message)
	{
		super(message);
		this.statusCode = statusCode;
		this.method = method;
	}


	DavStatusException(int statusCode, String message, Throwable cause)
	{
		super(message, cause);
		this.statusCode = statusCode;
		this.method = null;
	}
}
