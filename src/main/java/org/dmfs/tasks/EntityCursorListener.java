package org.dmfs.tasks;

import android.database.Cursor;

/**
 * Receives the cursor rows of a loaded entity and of its children.
 */
public interface EntityCursorListener
{

	/**
	 * Receives the cursor row of the entity itself.
	 */
	void loadMeta(Cursor loadedCursor);

	/**
	 * Called once for every child row, and each call adds a child.
	 */
	void loadChild(Cursor loadedCursor);


}
