package org.dmfs.properties;

/**
 * Raised when a property can not take the value of another. It is unchecked, as it is only named in throws lists.
 */
public class InvalidPropertyException extends RuntimeException
{
	public InvalidPropertyException(String message)
	{
		super(message);
	}
}
