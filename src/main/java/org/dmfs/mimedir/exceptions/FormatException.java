package org.dmfs.mimedir.exceptions;

/**
 * Raised when a value is not in the expected format.
 */
public class FormatException extends MimeDirFormatException
{
	public FormatException(String message)
	{
		super(message);
	}


	public FormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
