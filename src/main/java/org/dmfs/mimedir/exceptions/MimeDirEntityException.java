package org.dmfs.mimedir.exceptions;

/**
 * Raised when an entity can not be created or changed.
 */
public class MimeDirEntityException extends MimeDirException
{
	public MimeDirEntityException(String message)
	{
		super(message);
	}


	public MimeDirEntityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
