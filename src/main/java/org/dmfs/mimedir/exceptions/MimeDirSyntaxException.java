package org.dmfs.mimedir.exceptions;

/**
 * Raised when a content line breaks the content line grammar of RFC 5545 / RFC 6350.
 */
public class MimeDirSyntaxException extends MimeDirParseException
{
	public MimeDirSyntaxException(String message)
	{
		super(message);
	}


	public MimeDirSyntaxException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
