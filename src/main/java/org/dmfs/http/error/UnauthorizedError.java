package org.dmfs.http.error;

/**
 * An exception to indicate that a request needs authentication.
 * 
 */
public final class UnauthorizedError extends ClientError
{
	public UnauthorizedError()
	{
	}


	/**
	 * Always carries status 401.
	 */
	public UnauthorizedError(String message)
	{
		super(401, message);
	}
}
