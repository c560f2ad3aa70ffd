package org.dmfs.oauth2.exceptions;

/**
 * Thrown when the OAuth2 provider answers in a way the protocol doesn't allow or with an error.
 */
public class OAuthProtocolException extends RuntimeException
{
	private static final long serialVersionUID = 1L;


	public OAuthProtocolException(String message)
	{
		super(message);
	}


	public OAuthProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
