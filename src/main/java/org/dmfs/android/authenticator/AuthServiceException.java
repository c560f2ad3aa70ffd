package org.dmfs.android.authenticator;

/**
 * Thrown when the authentication service itself fails (e.g. it can not be reached or bound), as opposed to rejected credentials.
 */
public class AuthServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;


	public AuthServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
