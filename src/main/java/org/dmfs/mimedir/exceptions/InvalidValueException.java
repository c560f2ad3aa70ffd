package org.dmfs.mimedir.exceptions;

/**
 * Raised when a value is invalid for its type, e.g. a broken DATE-TIME or base64 value.
 */
public class InvalidValueException extends MimeDirValueException
{
	public InvalidValueException(String message)
	{
		super(message);
	}


	public InvalidValueException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
