package org.dmfs.mimedir.exceptions;

/**
 * Raised when a value can not be parsed.
 */
public class ParseException extends MimeDirParseException
{
	public ParseException(String message)
	{
		super(message);
	}


	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
