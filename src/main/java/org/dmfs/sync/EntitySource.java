package org.dmfs.sync;

import java.io.IOException;
import java.util.List;

import org.dmfs.data.DataException;
import org.dmfs.properties.Property;


/**
 * A source of sync entities: a collection (e.g. a calendar), a container (one resource with all its instances) or an instance (one event or task with
 * its values). The {@link org.dmfs.entitysync.EntitySynchronizer} matches the entities of two sources and copies changes from one to the other.
 */
public interface EntitySource
{
	/**
	 * Returns the version (e.g. the ETag) of this source, or <code>null</code>.
	 */
	public String getValue();


	/**
	 * Tells this source the sync id and version that its twin on the other side got when it was stored.
	 */
	public void updateSync(String syncId, String version) throws IOException;


	/**
	 * Gives a hint that the given entities are about to be processed, so they can be loaded in one go.
	 */
	public void preload(List<Property> batch);


	/**
	 * Writes all pending changes.
	 * 
	 * @return <code>true</code> if anything has been written.
	 */
	public boolean commit(EntitySink sink) throws IOException, InstantiationException;


	/**
	 * Returns whether the given flags contain no bits outside the mask of this source.
	 */
	public boolean matchesMask(int flags);


	/**
	 * Returns all entities of this source.
	 */
	public Property[] getEntities() throws DataException;


	/**
	 * Adds a copy of the given entity of the other side to this source.
	 * 
	 * @return The new entity or <code>null</code> if this source doesn't take such entities.
	 */
	public Property addEntity(Property entity) throws Exception;


	/**
	 * Returns the entity of this source that matches the given entity of the other side, or <code>null</code>.
	 */
	public Property findEntity(Property entity);


	/**
	 * Marks the given entity of this source as removed.
	 */
	public void removeEntity(Property entity);


	/**
	 * Returns a key that identifies this source.
	 */
	public String getSyncKey();
}
