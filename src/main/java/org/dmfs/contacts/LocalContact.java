package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dmfs.properties.Property;
import org.dmfs.properties.text.GroupProperty;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;


/**
 * A raw contact of the account as an entity of the sync: its values are the {@link Property}s of its data rows. The server's path of the vCard is kept
 * in <code>sourceid</code>, its ETag in <code>sync1</code> and its UID in <code>sync2</code>.
 * <p>
 * It is the {@link EntitySource} its twin on the server reports the new path and ETag to after an upload.
 * </p>
 */
public final class LocalContact implements GroupProperty, EntitySource
{
	private final LocalAddressbook addressbook;
	private final LocalGroups groups;

	/**
	 * The id of the raw contact, -1 until it has been stored.
	 */
	final long rawId;
	private String sourceId;
	private String etag;
	private String uid;
	private final boolean dirty;
	private final boolean deleted;
	final List<LocalData> rows = new ArrayList<LocalData>();


	LocalContact(LocalAddressbook addressbook, LocalGroups groups, long rawId, String sourceId, String etag, String uid, boolean dirty, boolean deleted)
	{
		this.addressbook = addressbook;
		this.groups = groups;
		this.rawId = rawId;
		this.sourceId = sourceId;
		this.etag = etag;
		this.uid = uid;
		this.dirty = dirty;
		this.deleted = deleted;
	}


	/**
	 * The state for the sync engine: 4 deleted, 2 new (never on the server), 3 changed, 1 unchanged.
	 */
	@Override
	public int getLength()
	{
		return deleted ? 4 : sourceId == null ? 2 : dirty ? 3 : 1;
	}


	/**
	 * The ETag of the vCard this contact was last synced with.
	 */
	@Override
	public String getValue()
	{
		return etag;
	}


	/**
	 * The path of the vCard on the server.
	 */
	@Override
	public String getRawValue()
	{
		return sourceId;
	}


	@Override
	public String getName()
	{
		return addressbook.accountName;
	}


	@Override
	public Property[] getChildren()
	{
		List<Property> result = new ArrayList<Property>();
		for (LocalData row : rows)
		{
			for (DataKind kind : DataKind.KINDS)
			{
				if (kind.matches(row))
				{
					result.add(row.asProperty(kind, groups));
				}
			}
		}
		return result.toArray(new Property[result.size()]);
	}


	/**
	 * Contacts are no group vCards.
	 */
	@Override
	public boolean isRepeatable()
	{
		return false;
	}


	/**
	 * The UID of the vCard; a contact that has none gets a new one, stored with the next {@link #updateSync(String, String)}.
	 */
	@Override
	public String getGroupName()
	{
		if (uid == null)
		{
			uid = UUID.randomUUID().toString();
		}
		return uid;
	}


	@Override
	public String getGroupType()
	{
		return null;
	}


	/**
	 * Replace the data of this contact by the values of a vCard of the server. A new contact is inserted.
	 */
	@Override
	public void parseFrom(Property source)
	{
		GroupProperty vCard = (GroupProperty) source;
		Map<String, LocalData> sharedRows = new HashMap<String, LocalData>();
		List<LocalData> newRows = new ArrayList<LocalData>();
		for (Property value : vCard.getChildren())
		{
			DataKind kind = DataKind.of(value);
			if (kind == null)
			{
				continue;
			}
			LocalData row = kind.shared ? sharedRows.get(kind.mimeType) : null;
			if (row == null)
			{
				row = new LocalData(-1, kind.mimeType);
				newRows.add(row);
				if (kind.shared)
				{
					sharedRows.put(kind.mimeType, row);
				}
			}
			kind.copy(value, row);
			if ("vnd.android.cursor.item/group_membership".equals(kind.mimeType))
			{
				row.values.put("data1", String.valueOf(groups.getId((String) row.values.get("data1"))));
			}
			else if (row.values.get("data_sync2") != null)
			{
				// a photo given by URL, which the photo sync downloads
				row.values.put("data_sync3", "1");
			}
		}

		sourceId = vCard.getRawValue();
		etag = vCard.getValue();
		uid = vCard.getGroupName();
		int backReference = -1;
		if (rawId < 0)
		{
			backReference = addressbook.operations.size();
			addressbook.add(ContentProviderOperation.newInsert(addressbook.uri("raw_contacts")).withValues(syncValues())
				.withValue("account_name", addressbook.accountName).withValue("account_type", addressbook.accountType).build());
		}
		else
		{
			addressbook.add(ContentProviderOperation.newDelete(addressbook.uri("data")).withSelection("raw_contact_id = ?",
				new String[] { String.valueOf(rawId) }).build());
			updateSync(sourceId, etag);
		}
		for (LocalData row : newRows)
		{
			ContentValues values = new ContentValues();
			values.put("mimetype", row.mimeType);
			for (Map.Entry<String, Object> column : row.values.entrySet())
			{
				if (column.getValue() instanceof byte[])
				{
					values.put(column.getKey(), (byte[]) column.getValue());
				}
				else
				{
					values.put(column.getKey(), (String) column.getValue());
				}
			}
			ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(addressbook.uri("data")).withValues(values);
			addressbook.add(backReference < 0 ? insert.withValue("raw_contact_id", rawId).build() : insert.withValueBackReference("raw_contact_id",
				backReference).build());
		}
	}


	private ContentValues syncValues()
	{
		ContentValues values = new ContentValues();
		values.put("sourceid", sourceId);
		values.put("sync1", etag);
		values.put("sync2", uid);
		values.put("dirty", 0);
		return values;
	}


	/**
	 * Store the path and ETag the vCard of this contact got on the server; the contact is no longer dirty.
	 */
	@Override
	public void updateSync(String syncId, String version)
	{
		sourceId = syncId;
		etag = version;
		addressbook.add(ContentProviderOperation.newUpdate(addressbook.uri("raw_contacts")).withValues(syncValues()).withSelection("_id = ?",
			new String[] { String.valueOf(rawId) }).build());
	}


	/**
	 * Remove this contact from the provider.
	 */
	void delete()
	{
		addressbook.add(ContentProviderOperation.newDelete(addressbook.uri("raw_contacts")).withSelection("_id = ?",
			new String[] { String.valueOf(rawId) }).build());
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		return other.getLength() == 1 && isCompatibleWith(other) && etag != null && etag.equals(other.getValue());
	}


	@Override
	public boolean isCompatibleWith(Property other)
	{
		return other instanceof GroupProperty && sourceId != null && sourceId.equals(other.getRawValue());
	}


	@Override
	public boolean supports(int feature)
	{
		return false;
	}


	@Override
	public boolean isValid()
	{
		return true;
	}


	@Override
	public Property[] getEntities()
	{
		return getChildren();
	}


	/**
	 * The values of a contact are written with the contact, see {@link #parseFrom(Property)}.
	 */
	@Override
	public Property addEntity(Property entity)
	{
		return null;
	}


	@Override
	public Property findEntity(Property entity)
	{
		return null;
	}


	@Override
	public void removeEntity(Property entity)
	{
	}


	@Override
	public void preload(List<Property> batch)
	{
	}


	/**
	 * The changes of a contact are written by its address book.
	 */
	@Override
	public boolean commit(EntitySink sink)
	{
		return false;
	}


	@Override
	public boolean matchesMask(int flags)
	{
		return true;
	}


	@Override
	public String getSyncKey()
	{
		return sourceId;
	}
}
