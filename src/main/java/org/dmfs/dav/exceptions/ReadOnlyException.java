package org.dmfs.dav.exceptions;

/**
 * A request that changes data was made through a client that is set to read only.
 */
public class ReadOnlyException extends DavException
{
	public ReadOnlyException(String message)
	{
		super(message);
	}
}
