package org.dmfs.http.error;

/**
 * An exception to indicate that some resource wasn't found.
 * 
 */
public final class NotFoundError extends ClientError
{
	/**
	 * Implicitly calls ClientError(), which sets status 404 and no message.
	 */
	public NotFoundError()
	{
	}


	public NotFoundError(String message)
	{
		super(404, message);
	}
}
