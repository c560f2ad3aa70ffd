package org.dmfs.parser;

/**
 * Raised when a parser can not read its input. It is unchecked, as it is only named in throws lists.
 */
public class ParserException extends RuntimeException
{
	public ParserException(String message)
	{
		super(message);
	}


	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
