package org.dmfs.util;

/**
 * A helper of this package failed: a digest algorithm is missing or a certificate can't be read.
 */
public class UtilsException extends RuntimeException
{
	public UtilsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
