package org.dmfs.mimedir.exceptions;

/**
 * Raised when the entities of a component can not be mapped.
 */
public class InvalidNodeMapException extends MimeDirEntityException
{
	public InvalidNodeMapException(String message)
	{
		super(message);
	}


	public InvalidNodeMapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
