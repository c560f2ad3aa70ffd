package org.dmfs.mimedir.exceptions;

/**
 * Raised when the value of an entity can not be read or written.
 */
public class MimeDirValueException extends MimeDirException
{
	public MimeDirValueException(String message)
	{
		super(message);
	}


	public MimeDirValueException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
