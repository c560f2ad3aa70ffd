package org.dmfs.mimedir.exceptions;

/**
 * Raised when an entity is not valid where it is used.
 */
public class InvalidEntityException extends MimeDirEntityException
{
	public InvalidEntityException(String message)
	{
		super(message);
	}


	public InvalidEntityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
