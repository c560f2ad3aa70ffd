package org.dmfs.http.error;

/**
 * An {@link Exception} indicating that there was a transport problem that makes it impossible to retrieve a response to a request.
 * 
 */
public final class TransportException extends Exception
{
	/**
	 * Checked and without a cause constructor; only a message can be attached.
	 */
	public TransportException()
	{
		super();
	}


	public TransportException(String message)
	{
		super(message);
	}

}
