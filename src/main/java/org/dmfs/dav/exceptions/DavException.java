package org.dmfs.dav.exceptions;

/**
 * Base of the errors a WebDAV request can raise. Unchecked, because the clients throw it from methods that don't declare it.
 */
public class DavException extends RuntimeException
{
	public DavException(String message)
	{
		super(message);
	}


	public DavException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
