package org.dmfs.mimedir.exceptions;

/**
 * Raised when a parameter is not valid for its entity.
 */
public class InvalidParameterException extends MimeDirEntityException
{
	public InvalidParameterException(String message)
	{
		super(message);
	}


	public InvalidParameterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
