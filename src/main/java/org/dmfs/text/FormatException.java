package org.dmfs.text;

/**
 * A text could not be formatted as requested.
 */
public class FormatException extends RuntimeException
{
	public FormatException(String message)
	{
		super(message);
	}
}
