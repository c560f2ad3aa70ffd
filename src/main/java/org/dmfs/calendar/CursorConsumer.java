package org.dmfs.calendar;

import android.database.Cursor;

/**
 * An interface for object processing the contents of a {@link Cursor}.
 */
public interface CursorConsumer
{
	/**
	 * Called with a loaded {@link Cursor}.
	 * 
	 * @param cursor
	 *            The loaded {@link Cursor}.
	 */
	public void onCursorLoaded(Cursor cursor);


	/**
	 * Called with a {@link Cursor} positioned on a row to add.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read the row from.
	 */
	public void onCursorAdded(Cursor cursor);
}
