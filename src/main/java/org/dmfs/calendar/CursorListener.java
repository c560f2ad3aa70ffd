package org.dmfs.calendar;

import android.database.Cursor;

/**
 * An interface for object processing the contents of a {@link Cursor}.
 */
public interface CursorListener
{
	/**
	 * Called with a {@link Cursor} to process.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to process.
	 */
	public void onCursor(Cursor cursor);
}
