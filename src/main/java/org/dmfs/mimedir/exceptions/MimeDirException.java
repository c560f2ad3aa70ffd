package org.dmfs.mimedir.exceptions;

/**
 * Base of all errors raised while reading, building or writing MIME directory data (iCalendar, vCard). It is unchecked, so
 * that the many throws lists and catch blocks of the sync code that name its subclasses stay valid.
 */
public class MimeDirException extends RuntimeException
{
	public MimeDirException(String message)
	{
		super(message);
	}


	public MimeDirException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
