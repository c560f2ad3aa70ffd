package org.dmfs.http.error;

import java.io.IOException;

/**
 * An exception to indicate some data was malformed.
 * 
 */
public final class MalformedResponseException extends IOException
{
	/**
	 * This is an IOException subtype, so IOException handlers also catch it.
	 */
	public MalformedResponseException(String detailMessage)
	{
		super(detailMessage);
	}

}
