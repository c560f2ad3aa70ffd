package org.dmfs.http.ssl;

import java.io.IOException;


/**
 * Thrown when a request was aborted. It is not retried.
 */
public class AbortException extends IOException
{
	private static final long serialVersionUID = 1L;


	public AbortException(String message)
	{
		super(message);
	}
}
