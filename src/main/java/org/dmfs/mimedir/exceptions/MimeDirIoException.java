package org.dmfs.mimedir.exceptions;

/**
 * Raised when reading or writing MIME directory data fails.
 */
public class MimeDirIoException extends MimeDirException
{
	public MimeDirIoException(String message)
	{
		super(message);
	}


	public MimeDirIoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
