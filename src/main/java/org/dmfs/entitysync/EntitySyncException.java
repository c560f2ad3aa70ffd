package org.dmfs.entitysync;

/**
 * A sync of two {@link org.dmfs.sync.EntitySource}s failed.
 */
public final class EntitySyncException extends RuntimeException
{
	public EntitySyncException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
