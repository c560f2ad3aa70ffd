package org.dmfs.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;


/**
 * The contact groups of one account in the contacts provider. A vCard's CATEGORIES are the titles of the groups its contact belongs to.
 */
public final class LocalGroups
{
	private final LocalAddressbook groups;
	private final Map<String, Long> ids = new HashMap<String, Long>();
	private final Map<Long, String> titles = new HashMap<Long, String>();


	public LocalGroups(Context context, String accountName, String accountType)
	{
		groups = new LocalAddressbook(context, accountName, accountType);
		Cursor cursor = groups.resolver.query(groups.uri("groups"), new String[] { "_id", "title" }, "deleted = 0", null, null);
		try
		{
			while (cursor.moveToNext())
			{
				ids.put(cursor.getString(1), cursor.getLong(0));
				titles.put(cursor.getLong(0), cursor.getString(1));
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Returns the title of a group.
	 */
	String getTitle(long id)
	{
		return titles.get(id);
	}


	/**
	 * Returns the id of the group with the given title, creating a visible group if there is none.
	 */
	long getId(String title)
	{
		Long id = ids.get(title);
		if (id == null)
		{
			ContentValues values = new ContentValues();
			values.put("account_name", groups.accountName);
			values.put("account_type", groups.accountType);
			values.put("title", title);
			values.put("group_visible", 1);
			id = ContentUris.parseId(groups.resolver.insert(groups.uri("groups"), values));
			ids.put(title, id);
			titles.put(id, title);
		}
		return id;
	}


	/**
	 * Removes the groups the user deleted; the provider keeps them, flagged, until the sync adapter removes them.
	 */
	public void commit()
	{
		groups.resolver.delete(groups.uri("groups"), "deleted = 1", null);
	}

	/**
	 * Applies the group type of an account. This layer keeps the groups of a contact as the CATEGORIES of its vCard, whatever the type says, and
	 * shows them: the account's groups are made visible.
	 */
	public static void setGroupType(ContentResolver resolver, String groupType, String accountType, String accountName)
	{
		ContentValues values = new ContentValues();
		values.put("group_visible", 1);
		resolver.update(Uri.parse("content://com.android.contacts/groups").buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
			values, "account_name = ? AND account_type = ? AND group_visible = 0", new String[] { accountName, accountType });
	}


	/**
	 * Makes sure the contacts app shows and syncs the contacts of the account that are in no group: adds the account's settings row if it has none.
	 */
	public static void setGroupType(Context context, String accountName, String accountType)
	{
		Uri settings = Uri.parse("content://com.android.contacts/settings");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(settings, new String[] { "account_name" }, "account_name = ? AND account_type = ?", new String[] { accountName,
			accountType }, null);
		try
		{
			if (cursor != null && cursor.moveToFirst())
			{
				return;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put("account_name", accountName);
		values.put("account_type", accountType);
		values.put("ungrouped_visible", 1);
		values.put("should_sync", 1);
		resolver.insert(settings, values);
	}
}
