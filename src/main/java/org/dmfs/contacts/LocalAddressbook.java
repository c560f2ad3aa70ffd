package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;


/**
 * The raw contacts of one account in the contacts provider. Changes are queued in one {@link BatchOperations} and written by {@link #commit()}; all
 * of them are made as the account's sync adapter.
 */
public final class LocalAddressbook
{
	final static String AUTHORITY = "com.android.contacts";

	final ContentResolver resolver;
	final String accountName;
	final String accountType;
	final BatchOperations operations;


	public LocalAddressbook(Context context, String accountName, String accountType)
	{
		resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		operations = new BatchOperations(resolver, AUTHORITY);
	}


	/**
	 * Returns the URI of a table of the provider for this account, as its sync adapter.
	 */
	Uri uri(String table)
	{
		return Uri.parse("content://" + AUTHORITY + "/" + table).buildUpon().appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
	}


	/**
	 * Removes the contacts that the user deleted before they ever reached the server.
	 */
	public void prepareForSync()
	{
		resolver.delete(uri("raw_contacts"), "deleted = 1 AND sourceid IS NULL", null);
	}


	/**
	 * Loads all contacts of the account, with their data rows.
	 */
	List<LocalContact> loadContacts(LocalGroups groups)
	{
		List<LocalContact> result = new ArrayList<LocalContact>();
		Cursor cursor = resolver.query(uri("raw_contacts"), new String[] { "_id", "sourceid", "sync1", "sync2", "dirty", "deleted" }, null, null, "_id");
		try
		{
			while (cursor.moveToNext())
			{
				LocalContact contact = new LocalContact(this, groups, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getInt(4) != 0, cursor.getInt(5) != 0);
				loadData(contact);
				result.add(contact);
			}
		}
		finally
		{
			cursor.close();
		}
		return result;
	}


	private void loadData(LocalContact contact)
	{
		Cursor cursor = resolver.query(uri("data"), null, "raw_contact_id = ?", new String[] { String.valueOf(contact.rawId) }, "_id");
		try
		{
			while (cursor.moveToNext())
			{
				LocalData row = new LocalData(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("mimetype")));
				for (int i = 0; i < cursor.getColumnCount(); ++i)
				{
					String column = cursor.getColumnName(i);
					if (column.matches("data(_sync)?\\d+|is_primary"))
					{
						row.values.put(column, cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i) : cursor.getString(i));
					}
				}
				contact.rows.add(row);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Queues an operation.
	 */
	void add(ContentProviderOperation operation)
	{
		operations.add(operation);
	}


	/**
	 * Writes all queued changes.
	 * 
	 * @return <code>true</code> if anything has been written.
	 */
	public boolean commit()
	{
		return operations.applyOperations();
	}
}
