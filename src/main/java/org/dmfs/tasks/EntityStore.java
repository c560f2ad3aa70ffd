package org.dmfs.tasks;

/**
 * An abstraction to reuse already loaded entities.
 */
public interface EntityStore
{
	/**
	 * Return the instance referenced by a given id.
	 * 
	 * @param id
	 *            The local id.
	 */
	TaskEditor getEntity(long id);


	/**
	 * Return the instance referenced by a given sync id.
	 * 
	 * @param syncId
	 *            The sync id.
	 */
	TaskEditor getEntity(String syncId);


	/**
	 * Check the given sync id against the entity with the given local id.
	 * 
	 * @param localId
	 *            The local id.
	 * @param syncId
	 *            The sync id.
	 */
	boolean containsSyncId(long localId, String syncId);


	/**
	 * Return true if the given id has already been loaded, false otherwise. This will cause the entity to be loaded.
	 * 
	 * @param localId
	 *            The local id.
	 * @param listener
	 *            The listener that receives the loaded data.
	 */
	boolean loadById(long localId, EntityCursorListener listener);


	/**
	 * Return true if the given item has already been loaded, false otherwise. This will cause the entity to be loaded.
	 * 
	 * @param syncId
	 *            The sync id.
	 * @param listener
	 *            The listener that receives the loaded data.
	 */
	boolean loadBySyncId(String syncId, EntityCursorListener listener);

}
