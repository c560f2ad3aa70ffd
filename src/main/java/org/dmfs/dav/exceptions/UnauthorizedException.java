/*
 * Signals a 401 rejection; every constructor fixes the status code at 401 and goes through the
 * constructor that leaves the method name null.
 */
package org.dmfs.dav.exceptions;

/**
 * The server rejected the credentials (status 401).
 */
public class UnauthorizedException extends DavStatusException
{
	public UnauthorizedException()
	{
		this("authorization failed");
	}


	public UnauthorizedException(String message)
	{
		super(401, message, (Throwable) null);
	}


	public UnauthorizedException(String message, Throwable cause)
	{
		super(401, message, cause);
	}
}
