package org.dmfs.mimedir.exceptions;

/**
 * Raised when a content line is malformed: no name, no colon, a broken parameter or an unbalanced BEGIN/END.
 */
public class MimeDirParseException extends MimeDirParserException
{
	public MimeDirParseException(String message)
	{
		super(message);
	}


	public MimeDirParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
