/*
 * Unchecked exception that signals a failed sync, carrying only a message.
 */
package org.dmfs.sync;

/**
 * A sync failed.
 */
public class SyncException extends RuntimeException
{
	public SyncException(String message)
	{
		super(message);
	}
}
