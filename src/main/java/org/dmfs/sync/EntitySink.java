package org.dmfs.sync;

/**
 * The receiver of a sync's changes, handed to {@link EntitySource#commit(EntitySink)}. Subclasses carry what the sources need to store the changes (e.g.
 * the remote collection).
 */
public class EntitySink
{
}
