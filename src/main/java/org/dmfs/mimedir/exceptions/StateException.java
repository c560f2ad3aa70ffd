package org.dmfs.mimedir.exceptions;

/**
 * Raised when an entity is used in a state that does not allow it.
 */
public class StateException extends MimeDirException
{
	public StateException(String message)
	{
		super(message);
	}


	public StateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
