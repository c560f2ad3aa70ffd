package org.dmfs.mimedir.exceptions;

/**
 * Raised by the parser when the input can not be read as MIME directory data.
 */
public class MimeDirParserException extends MimeDirException
{
	public MimeDirParserException(String message)
	{
		super(message);
	}


	public MimeDirParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
