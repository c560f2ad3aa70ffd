package org.dmfs.mimedir.exceptions;

/**
 * Raised when the content of a component is not what it should be.
 */
public class ContentException extends MimeDirException
{
	public ContentException(String message)
	{
		super(message);
	}


	public ContentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
