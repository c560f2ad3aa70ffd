package org.dmfs.xml.parser;

/**
 * Thrown when an element does not make a valid object.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ParserException(String message)
	{
		super(message);
	}


	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
