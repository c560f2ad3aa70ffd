/*
 * Queues ContentProviderOperations in memory and applies them as one batch to the provider of the
 * given authority. The results of the last successful batch are kept, so callers can read the ids
 * of inserted rows by index. The queue is emptied after every apply attempt, successful or not.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.dmfs.log.Log2;

/**
 * <p>
 * Helper class for batching database operations.
 * </p>
 */
public final class BatchOperations
{
	private final static String logTag = "org.dmfs.carddav.syncadapter.BatchOperations";
	private final ContentResolver resolver;


	/**
	 * Raw, package-visible list of queued operations; applyOperations clears it.
	 */
	ArrayList operations;
	private final String authority;
	/**
	 * Results of the last successful applyBatch; a failed or empty batch leaves them unchanged.
	 */
	private ContentProviderResult[] results;


	public BatchOperations(ContentResolver aResolver, String authority)
	{
		resolver = aResolver;
		operations = new ArrayList();
		this.authority = authority;
	}


	public final int size()
	{
		return operations.size();
	}


	/**
	 * Returns the id parsed from the n-th result's URI. It returns -1 when no batch has succeeded,
	 * when the URI is null or when it holds no parsable id; n must lie within the results array.
	 */
	public final long getResultId(int n)
	{
		long id = -1;
		if (results != null)
		{
			ContentProviderResult result = results[n];
			if (result.uri != null)
			{
				try
				{
					id = ContentUris.parseId(result.uri);
				}
				catch (Exception e)
				{
					// ignored
				}
			}
		}
		return id;
	}


	/**
	 * Adds an operation to the batch.
	 * 
	 * @param operation
	 *            The {@link ContentProviderOperation} to add.
	 */
	public final void add(ContentProviderOperation operation)
	{
		operations.add(operation);
	}


	public final boolean applyOperations()
	{
		// An empty queue returns false without calling the resolver.
		if (operations.size() == 0)
		{
			return false;
		}
		Log2.info(logTag, "executing " + operations.size() + " database operations");
		try
		{
			results = resolver.applyBatch(authority, operations);
		}
		catch (OperationApplicationException e)
		{
			Log2.errorWithThrowable(logTag, "storing contact data failed", e);
			operations.clear();
			return false;
		}
		catch (RemoteException e)
		{
			Log2.errorWithThrowable(logTag, "storing contact data failed", e);
			operations.clear();
			return false;
		}
		Log2.verbose(logTag, "execution finished");
		operations.clear();
		return true;
	}
}
