package org.dmfs.android.authenticator;

/**
 * Thrown when an account can not be authenticated, e.g. because no valid auth token could be obtained.
 */
public class AuthException extends Exception
{
	private static final long serialVersionUID = 1L;


	public AuthException(String message)
	{
		super(message);
	}


	public AuthException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
