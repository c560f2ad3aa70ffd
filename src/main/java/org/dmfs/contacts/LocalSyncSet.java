package org.dmfs.contacts;

import java.util.List;

import org.dmfs.properties.Property;
import org.dmfs.properties.text.GroupProperty;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;


/**
 * The contacts of an account as the local {@link EntitySource} of a contact sync.
 */
public final class LocalSyncSet implements EntitySource
{
	private final LocalAddressbook addressbook;
	private final LocalGroups groups;
	private final List<LocalContact> contacts;


	public LocalSyncSet(LocalAddressbook addressbook, LocalGroups groups)
	{
		this.addressbook = addressbook;
		this.groups = groups;
		contacts = addressbook.loadContacts(groups);
	}


	/**
	 * Returns the contacts of the account.
	 */
	public Property[] getEntries()
	{
		return contacts.toArray(new Property[contacts.size()]);
	}


	@Override
	public Property[] getEntities()
	{
		return getEntries();
	}


	/**
	 * Store a vCard of the server as a new contact. Group vCards are no contacts: their members carry the group as a category.
	 */
	@Override
	public Property addEntity(Property entity) throws Exception
	{
		if (((GroupProperty) entity).isRepeatable())
		{
			return null;
		}
		LocalContact contact = new LocalContact(addressbook, groups, -1, null, null, null, false, false);
		contact.parseFrom(entity);
		contacts.add(contact);
		return contact;
	}


	@Override
	public Property findEntity(Property entity)
	{
		String path = entity.getRawValue();
		for (LocalContact contact : contacts)
		{
			if (path != null && path.equals(contact.getRawValue()))
			{
				return contact;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Property entity)
	{
		((LocalContact) entity).delete();
		contacts.remove(entity);
	}


	@Override
	public boolean commit(EntitySink sink)
	{
		return addressbook.commit();
	}


	@Override
	public void preload(List<Property> batch)
	{
	}


	@Override
	public boolean matchesMask(int flags)
	{
		return true;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void updateSync(String syncId, String version)
	{
	}


	@Override
	public String getSyncKey()
	{
		return addressbook.accountName;
	}
}
