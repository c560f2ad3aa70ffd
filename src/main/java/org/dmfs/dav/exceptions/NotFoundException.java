package org.dmfs.dav.exceptions;

/**
 * The collection or resource does not exist (status 404).
 */
public class NotFoundException extends DavStatusException
{
	public NotFoundException(String message)
	{
		super(404, message, (Throwable) null);
	}
}
