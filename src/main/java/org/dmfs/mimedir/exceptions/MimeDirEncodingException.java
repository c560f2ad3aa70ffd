package org.dmfs.mimedir.exceptions;

/**
 * Raised when data can not be decoded or encoded.
 */
public class MimeDirEncodingException extends MimeDirException
{
	public MimeDirEncodingException(String message)
	{
		super(message);
	}


	public MimeDirEncodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
