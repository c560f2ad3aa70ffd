package org.dmfs.mimedir.exceptions;

/**
 * Raised when data is not in the format a MIME directory entity expects.
 */
public class MimeDirFormatException extends MimeDirException
{
	public MimeDirFormatException(String message)
	{
		super(message);
	}


	public MimeDirFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
