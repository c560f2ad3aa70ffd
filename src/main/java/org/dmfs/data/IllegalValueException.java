package org.dmfs.data;

/**
 * Package scoped exception to indicate an illegal value.
 * 
 */
final class IllegalValueException extends IllegalArgumentException
{
	/**
	 * Unchecked and package-private, so callers need not declare it.
	 */
	IllegalValueException(String message)
	{
		super(message);
	}
}
