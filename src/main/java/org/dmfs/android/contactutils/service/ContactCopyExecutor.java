package org.dmfs.android.contactutils.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.contactutils.accounts.ContactPhotoCopier;
import org.dmfs.android.contactutils.accounts.RawContactData;
import org.dmfs.android.contactutils.copied.CopiedContact;
import org.dmfs.android.contactutils.copied.CopiedContactsStore;
import org.dmfs.android.contactutils.model.Row;
import org.dmfs.android.contactutils.model.RowIterator;
import org.dmfs.android.contactutils.model.RowProcessor;
import org.dmfs.log.Log2;

/**
 * Processes batches from a RowIterator. Each batch is a group of CopiedContact records sharing a
 * merge id and is copied into a single destination raw contact.
 */
public final class ContactCopyExecutor extends RowProcessor
{
	private ContactPhotoCopier contactWriter;

	private RawContactData operations;

	private ContentResolver contentResolver;

	private CopiedContactsStore databaseHelper;

	private CopyListener copyCallback;

	public ContactCopyExecutor(Context context, RowIterator iterator, CopyListener callback)
	{
		super(iterator);
		contactWriter = new ContactPhotoCopier(context);
		operations = new RawContactData(context);
		contentResolver = context.getContentResolver();
		databaseHelper = new CopiedContactsStore(context);
		copyCallback = callback;
	}

	/**
	 * Get the destination RawContact ID for the contacts in the given list.
	 * 
	 * @param contacts
	 *            The list of contacts.
	 * @return the destination RawContact ID, or null if there was no valid
	 *         first contact.
	 */
	private static Long getFirstContactId(CopiedContact[] contacts)
	{
		if (contacts != null && contacts.length > 0)
		{
			CopiedContact firstContact = contacts[0];
			if (firstContact != null)
			{
				return firstContact.destRawId;
			}
		}
		return null;
	}

	/**
	 * Copy the given contacts with data and photos.
	 * 
	 * @param batch
	 *            The batch of {@link CopiedContact}s to copy.
	 * @return if the execution should stop.
	 */
	private boolean copyContacts(CopiedContact[] batch)
	{
		Long destRawId = getFirstContactId(batch);
		// The first record's merge id is the contact that a newly inserted raw contact is
		// aggregated with.
		Long destContactId = batch[0] != null ? batch[0].mergeId : null;

		try
		{
			Long copiedRawId = null;
			/*
			 * Map of mime types to copy and their relevant columns.
			 */
			Map typeMap = new HashMap(2);
			// Photo rows are mapped to DATA15 and group memberships to no column; this map is
			// passed to every data insert.
			typeMap.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.Data.DATA15);
			typeMap.put(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, null);

			/*
			 * All operations are applied in a single batch.
			 */
			ArrayList ops = new ArrayList();

			/* Find the raw contacts that need to be copied */
			CopiedContact[] contactsList = operations.findChangedRawContacts(batch, destRawId);

			if (contactsList != null && contactsList.length > 0)
			{
				/*
				 * If the batch already has a destination raw contact, the data
				 * is added to that raw contact.
				 */
				destRawId = getFirstContactId(contactsList);
				Cursor data = null;
				boolean handleDetails = false;
				Integer resultIndex = null;

				Map destRawDetail = null;
				// No destination raw contact yet: insert one and copy every data row into it.
				if (destRawId == null)
				{
					handleDetails = true;

					/*
					 * Insert a new raw contact.
					 */
					ContentProviderOperation newRaw = RawContactData.buildRawContactInsert(contactsList);
					if (newRaw != null)
					{
						ops.add(newRaw);

						/*
						 * Index of the raw contact insert, used as back
						 * reference by the following operations.
						 */
						resultIndex = ops.size() - 1;

						/*
						 * Aggregate the new raw contact with the merge target.
						 */
						ContentProviderOperation newExc = RawContactData.buildAggregationException(destContactId, resultIndex);
						if (newExc != null)
						{
							ops.add(newExc);
						}
					}
				}
				else
				{
					/*
					 * Load the existing data of the destination raw contact.
					 */
					destRawDetail = operations.getRawContactData(destRawId);
				}

				/*
				 * Build an insert operation for each data row that has to be
				 * copied.
				 */
				data = operations.queryRawContactData(contactsList);
				if (data != null)
				{
					try
					{
						while (data.moveToNext())
						{
							// Into an existing raw contact only rows that isNewData() reports as
							// absent are inserted.
							if (handleDetails || (destRawDetail != null && RawContactData.isNewData(data, destRawDetail)))
							{
								ContentProviderOperation detail = RawContactData.buildDataInsert(data, typeMap, destRawId, resultIndex);
								if (detail != null)
								{
									ops.add(detail);
								}
							}
						}
					}
					finally
					{
						data.close();
					}
				}

				/*
				 * Apply the batch of contact data operations, and retrieve the
				 * resulting destination raw contact ID.
				 */
				ContentProviderResult[] result = null;
				try
				{
					result = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

					// After a raw contact insert, its ID is taken from the result URI; a URI whose
					// path ends in "raw_contacts/42" gives 42.
					if (result != null && resultIndex != null)
					{
						ContentProviderResult curResult = result[resultIndex];
						if (curResult != null && curResult.uri != null
							&& curResult.uri.getPathSegments().get(0).equals(ContactsContract.RawContacts.CONTENT_URI.getLastPathSegment()))
						{
							copiedRawId = Long.valueOf(curResult.uri.getLastPathSegment());
						}
						else
						{
							copiedRawId = null;
						}
					}
					else
					{
						// No raw contact was inserted, so the existing destination is the copy
						// target.
						copiedRawId = destRawId;
					}
				}
				catch (RemoteException e)
				{
					// A failed batch is not marked as copied, so it is tried again later.
					copiedRawId = null;
					e.printStackTrace();
					return false;
				}
				catch (OperationApplicationException e)
				{
					copiedRawId = null;
					e.printStackTrace();
					return false;
				}

				/*
				 * Copy photos until one copy succeeds.
				 */
				databaseHelper.open();
				boolean overridePhoto = false;
				for (int i = 0; i < contactsList.length; ++i)
				{
					CopiedContact contact = contactsList[i];

					// Photos are tried record by record until one copyPhoto() call returns true.
					if (!overridePhoto && copiedRawId != null)
					{
						overridePhoto = contactWriter.copyPhoto(contact.srcContactId, copiedRawId, contact.overridePhoto);
					}
				}

				databaseHelper.close();
			}

			/* Now that we have the IDs, mark our changes as complete. */
			databaseHelper.open();
			// Every record of the original batch is marked, not only the changed ones;
			// versionValue stays null for records not in contactsList.
			for (int i = 0; i < batch.length; ++i)
			{
				CopiedContact contact = batch[i];
				Integer versionValue = null;
				for (CopiedContact copied : contactsList)
				{
					if (contact.srcRawId == copied.srcRawId && TextUtils.equals(contact.destAccountName, copied.destAccountName)
						&& TextUtils.equals(contact.destAccountType, copied.destAccountType))
					{
						versionValue = copied.srcRawVersion;
					}
				}
				if (copiedRawId == null)
				{
					copiedRawId = destRawId;
				}
				databaseHelper.markCopied(contact.srcRawId, contact.destAccountName, contact.destAccountType, copiedRawId, true, versionValue);
			}

			databaseHelper.close();
			if (copyCallback != null)
			{
				copyCallback.onContactsCopied();
			}
			Log2.debug("ContactCopyExecutor", "copied batch");
			return false;
		}
		catch (IllegalStateException e)
		{
			/* The database changed while copying, skip this batch. */
			Log2.debug("ContactCopyExecutor", "Database was modified. Contact copy failed. Move to next batch.");
			// Returning false lets the iteration go on with the next batch instead of stopping.
			return false;
		}
	}

	@Override
	public final void process()
	{
		// Reported before the first row is processed, so the service is in COPYING while batches
		// are copied.
		if (copyCallback != null)
		{
			copyCallback.onCopyStart();
		}
		super.process();
	}

	@Override
	protected final boolean processRow(Row[] rows)
	{
		Log2.debug("ContactCopyExecutor", "copy job started");
		CopiedContact[] array = new CopiedContact[rows.length];
		for (int i = 0; i < rows.length; ++i)
		{
			array[i] = (CopiedContact) rows[i];
		}
		// Returning true would stop the processing; copyContacts() always returns false.
		return copyContacts(array);
	}

	@Override
	protected final void onFinished()
	{
		if (copyCallback != null)
		{
			copyCallback.onCopyComplete();
		}
		super.onFinished();
	}
}
