package org.dmfs.http.error;

/**
 * An {@link Exception} indicating that something went wrong executing a request.
 * 
 */
public final class RequestException extends Exception
{
	public RequestException(String message)
	{
		super(message);
	}


	/**
	 * Keeps the underlying cause for callers that unwrap it.
	 */
	public RequestException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

}
