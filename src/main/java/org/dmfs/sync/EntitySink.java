package org.dmfs.sync;

/**
 * The receiver of a sync's changes, handed to {@link EntitySource#commit(EntitySink)}. Subclasses carry what the sources need to store the changes (e.g.
 * the remote collection).
 */
public class EntitySink
{
	private int failures;


	/**
	 * Tells the sink that the server stored an entity without returning its new version (ETag), so the next sync can't tell whether it changed.
	 */
	public void onMissingEtag()
	{
		++failures;
	}


	/**
	 * Returns whether an entity was stored without a version, so another sync should follow.
	 */
	public boolean hasFailures()
	{
		return failures > 0;
	}
}
