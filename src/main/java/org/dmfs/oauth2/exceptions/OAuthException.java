package org.dmfs.oauth2.exceptions;

/**
 * Thrown when an OAuth2 exchange fails, e.g. when a response lacks a value.
 */
public class OAuthException extends Exception
{
	private static final long serialVersionUID = 1L;


	public OAuthException(String message)
	{
		super(message);
	}


	public OAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
