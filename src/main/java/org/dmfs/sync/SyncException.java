package org.dmfs.sync;

/**
 * A sync failed.
 */
public class SyncException extends Exception
{
}
