package org.dmfs.sync;

/**
 * An entity has been given to a source that does not take entities of its kind.
 */
public class IncompatibleEntitySourceException extends RuntimeException
{
	public IncompatibleEntitySourceException(String message)
	{
		super(message);
	}
}
