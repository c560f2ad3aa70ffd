package org.dmfs.android.contactutils.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.dmfs.android.contactutils.copied.CopiedContact;
import org.dmfs.android.contactutils.copied.CopiedContactsStore;
import org.dmfs.android.contactutils.model.Row;
import org.dmfs.android.contactutils.model.RowIterator;

/**
 * Iterates over the pending copy records, grouped by their merge id.
 */
public final class CopyRecordIterator implements RowIterator
{
	private Cursor cursor;

	private CopiedContactsStore databaseHelper;

	/**
	 * Read by hasNext() and returned by next(); calling next() without hasNext() returns the
	 * previous batch again.
	 */
	private CopiedContact[] currentBatch;

	/**
	 * Read a batch of consecutive contact rows that share the same merge id.
	 * 
	 * @param localCursor
	 *            The cursor to read through.
	 * @return The batch of contacts for this group.
	 */
	private static CopiedContact[] readBatch(Cursor localCursor)
	{
		try
		{
			boolean moreRecords = true;
			ArrayList contacts = new ArrayList(5);
			// -1 means no group yet, so the first readable record is always accepted.
			long curParent = -1;
			while (moreRecords)
			{
				CopiedContact curRecord = CopiedContactsStore.readContact(localCursor);
				if (curRecord != null && (curRecord.mergeId == curParent || curParent == -1))
				{
					contacts.add(curRecord);
					curParent = curRecord.mergeId;
					// At the end of the cursor this returns false and ends the batch with the
					// cursor past the last row.
					moreRecords = localCursor.moveToNext();
				}
				else
				{
					/* We got an error or a different parent, move back */
					localCursor.moveToPrevious();
					moreRecords = false;
				}
			}
			if (contacts.size() > 0)
			{
				CopiedContact[] array = new CopiedContact[contacts.size()];
				for (int i = 0; i < contacts.size(); ++i)
				{
					array[i] = (CopiedContact) contacts.get(i);
				}
				return array;
			}
		}
		catch (IllegalStateException e)
		{
			Log.e("CopyRecordIterator", "IllegalStateException: database was modified.");
		}
		return null;
	}

	public CopyRecordIterator(Context context)
	{
		databaseHelper = new CopiedContactsStore(context);
	}

	@Override
	public final boolean hasNext()
	{
		// The store is opened and queried only on the first call, and again after an exhausted
		// cursor was released.
		if (cursor == null)
		{
			databaseHelper.open();
			cursor = databaseHelper.getUnsyncedContacts();
		}
		if (cursor.moveToNext())
		{
			currentBatch = readBatch(cursor);
			// A null batch, from an unreadable record or a read error, ends the iteration just
			// like the end of the cursor.
			if (currentBatch != null)
			{
				return true;
			}
		}

		/* When we run out of records, close our resources */
		databaseHelper.close();
		cursor.close();
		cursor = null;
		return false;
	}

	@Override
	public final Row[] next()
	{
		return currentBatch;
	}

	@Override
	public final void remove()
	{

	}
}
