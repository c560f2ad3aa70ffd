package org.dmfs.calendar;

import android.database.Cursor;

/**
 * An interface for an object processing the contents of a {@link Cursor}.
 */
public interface CursorHandler
{
	/**
	 * Called with a {@link Cursor} to read.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read.
	 */
	public void onCursorRead(Cursor cursor);
}
