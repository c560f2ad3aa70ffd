package org.dmfs.calendar;

import android.database.Cursor;

/**
 * Interface for a listener that processes a {@link Cursor} with changed data.
 */
public interface CursorChangeListener
{
	/**
	 * Called with a {@link Cursor} to process.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to process.
	 */
	public void onCursorChanged(Cursor cursor);
}
