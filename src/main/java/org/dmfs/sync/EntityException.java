package org.dmfs.sync;

/**
 * An entity could not be read or written during a sync.
 */
public class EntityException extends RuntimeException
{
	public EntityException(String message)
	{
		super(message);
	}
}
