package org.dmfs.mimedir.exceptions;

/**
 * Raised when a component is not valid where it is used.
 */
public class InvalidComponentException extends MimeDirEntityException
{
	public InvalidComponentException(String message)
	{
		super(message);
	}


	public InvalidComponentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
