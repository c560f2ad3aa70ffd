package org.dmfs.mimedir.exceptions;

/**
 * Raised when an entity names an encoding that is not supported.
 */
public class InvalidEncodingException extends MimeDirEncodingException
{
	public InvalidEncodingException(String message)
	{
		super(message);
	}


	public InvalidEncodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
