package org.dmfs.tasks;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dmfs.data.DataException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.sync.EntityException;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.CategoriesProperty;
import org.dmfs.properties.typed.OrganizerProperty;
import org.dmfs.protocol.ProtocolException;

/**
 * A task list entity that holds its tasks as children.
 */
public final class TaskContainer implements CategoriesProperty, EntitySource, EntityCursorListener
{
	/**
	 * A store to reuse already loaded instances.
	 */
	private EntityStore store;

	/**
	 * The local ID.
	 */
	private long localId = -1;

	/**
	 * The sync ID.
	 */
	private String syncId;

	/**
	 * Also returned by getValue and getName.
	 */
	private String syncVersion;

	/**
	 * The state of this item: 1 unchanged, 2 new, 3 dirty, 4 deleted, 6 created from a sync class.
	 */
	private int state;

	/**
	 * indicates that this item must be committed.
	 */
	private boolean dirty = false;

	/**
	 * Indicates that this item is being removed.
	 */
	private boolean removing = false;

	/**
	 * Indicates that this item has already been loaded.
	 */
	private boolean loaded = false;

	/**
	 * Set when syncId came from original_instance_sync_id. Loading by local id is then skipped and
	 * the children are loaded by sync id only.
	 */
	private boolean fromOriginalInstance = false;

	/**
	 * The list of children.
	 */
	private ArrayList children = new ArrayList();;


	/**
	 * Create a {@link TaskContainer} from the given cursor.
	 */
	public TaskContainer(Cursor cursor, EntityStore store)
	{
		this.store = store;
		loadMeta(cursor);
		// An unchanged item (state 1) defers loading its children until getEntities is called.
		if (state != 1)
		{
			Log2.verbose("org.dmfs.tasks.ListEntity", "loading task data for " + syncId);
			load();
		}
	}


	/**
	 * Create a list entity from the given sync class.
	 */
	public TaskContainer(Property property, EntityStore store) throws IOException, DataException, EntityException, MimeDirException,
		MimeDirFormatException, ProtocolException
	{
		if (property instanceof CategoriesProperty)
		{
			// localId stays -1, so load() never queries the store for this instance.
			state = 6;
			syncId = property.getRawValue();
			syncVersion = property.getValue();
			this.store = store;
			parseFrom(property);
			Log2.verbose("org.dmfs.tasks.ListEntity", "create task container " + syncId);
		}
		else
		{
			throw new IOException("incompatible syncClass");
		}
	}


	private void load()
	{
		// A localId of -1 means the item has no local row to load.
		if (!loaded && localId != -1)
		{
			if (!fromOriginalInstance)
			{
				loaded = store.loadById(localId, this);
			}
			if (!TextUtils.isEmpty(syncId))
			{
				store.loadBySyncId(syncId, this);
				loaded = true;
			}
		}
	}


	@Override
	public final String getValue()
	{
		return syncVersion;
	}


	@Override
	public final void loadMeta(Cursor cursor)
	{
		localId = cursor.getLong(cursor.getColumnIndex("_id"));
		syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		syncVersion = cursor.getString(cursor.getColumnIndex("sync_version"));

		boolean deleted = !(cursor.getInt(cursor.getColumnIndex("_deleted")) == 0);
		// This local variable shadows the field dirty, so the field is not changed here. A deleted
		// row is never treated as dirty.
		boolean dirty = !(cursor.getInt(cursor.getColumnIndex("_dirty")) == 0) && !deleted;

		/**
		 * Without a sync id fall back to the sync id of the original instance.
		 */
		if (TextUtils.isEmpty(syncId))
		{
			syncId = cursor.getString(cursor.getColumnIndex("original_instance_sync_id"));
			fromOriginalInstance = !TextUtils.isEmpty(syncId);
		}

		// Deleted takes precedence. An empty sync id after the fallback means a new item.
		if (deleted)
		{
			state = 4;
		}
		else if (TextUtils.isEmpty(syncId))
		{ /* new */
			state = 2;
		}
		else
		{ /* dirty or unchanged */
			if (dirty)
			{ /* in any case this was a change */
				state = 3;
			}
			else
			{ /*
			     * We have a sync id so it maybe is just unchanged, we need to find out.
			     */
				if (store.containsSyncId(cursor.getLong(cursor.getColumnIndex("list_id")), syncId))
				{
					// A clean row still counts as changed when the store reports its sync id under
					// the row's list_id.
					state = 3;
				}
				else
				{
					state = 1;
				}
			}
		}
		Log2.verbose("org.dmfs.tasks.ListEntity", "load task meta: " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + state);
	}


	@Override
	public final void setValue(String value)
	{
	}


	@Override
	public final void updateSync(String syncKey, String version) throws IOException
	{
		// Equal versions, including both null, leave the sync id and the children untouched.
		if (TextUtils.equals(syncVersion, version))
		{
			/**
			 * Tasklist is unchanged.
			 */
			return;
		}
		syncVersion = version;
		syncId = syncKey;

		for (Object child : children)
		{
			((Task) child).updateSync(syncKey, version);
		}

	}


	@Override
	public final void preload(List list)
	{
	}


	@Override
	public final void parseFrom(Property property) throws IOException, DataException, EntityException, MimeDirException, MimeDirFormatException,
		ProtocolException
	{
		if (!(property instanceof CategoriesProperty))
		{
			throw new IOException("incompatible syncclass");
		}
		CategoriesProperty categoriesProperty = ((CategoriesProperty) property);
		/**
		 * Mark all current children for deletion, then add the children of the given container.
		 */
		for (Object child : children)
		{
			((Task) child).markForDeletion();
		}
		// Existing children stay in the list, marked for deletion, and each parsed entry is
		// appended after them.
		Iterator iterator = categoriesProperty.getCategories().iterator();
		while (iterator.hasNext())
		{
			Property object = (Property) iterator.next();
			addEntity(object);
		}

		syncId = categoriesProperty.getRawValue();
		syncVersion = categoriesProperty.getValue();

		// The field is set, but commit never reads it.
		dirty = true;

	}


	@Override
	public final boolean supports(int syncClass)
	{
		// True only if syncClass has no bit other than 2 set: 0 and 2 pass, 3 fails.
		return (syncClass & 2) == syncClass;
	}


	@Override
	public final boolean isValid()
	{
		return false;
	}


	@Override
	public final boolean commit(EntitySink commiter) throws IOException
	{
		// This branch returns true whatever the children return. It also clears removing, so a
		// second commit takes the other branch.
		if (removing)
		{
			/**
			 * This list is being removed, commit the children and reset the flags.
			 */
			for (Object child : children)
			{
				((Task) child).commit(commiter);
			}
			dirty = false;
			removing = false;
			return true;
		}
		else
		{
			boolean flag = false;
			for (Object child : children)
			{
				// |= does not short-circuit, so every child is committed even after one returns
				// true.
				flag |= ((Task) child).commit(commiter);
			}
			return flag;
		}
	}


	/**
	 * Mark this item and all of its children for removal.
	 */
	public final void remove()
	{
		removing = true;
		// getEntities loads unloaded children first, so they are marked as well.
		for (Property child : getEntities())
		{
			((Task) child).markForDeletion();
		}
		Log2.verbose("org.dmfs.tasks.ListEntity", "removing task " + syncId);
	}


	@Override
	public final void loadChild(Cursor categoryCursor)
	{
		Task child = new Task(categoryCursor, store);
		children.add(child);
	}


	@Override
	public final boolean matchesMask(int bitmask)
	{
		// True if bitmask has no bits outside 1 and 8: 8 passes, 10 fails.
		return (bitmask & 9) == bitmask;
	}


	@Override
	public final boolean isEqualTo(Property property)
	{
		// Only an item in state 1 can be equal. The cast runs only after isCompatibleWith
		// succeeded.
		return (state == 1) && isCompatibleWith(property) && TextUtils.equals(syncVersion, property.getValue());
	}


	@Override
	public final boolean isCompatibleWith(Property property)
	{
		return (property instanceof CategoriesProperty) && TextUtils.equals(syncId, property.getRawValue());
	}


	@Override
	public final Property[] getEntities()
	{
		if (!loaded)
		{
			load();
		}
		return (Property[]) children.toArray(new Task[children.size()]);
	}


	@Override
	public final String getName()
	{
		return syncVersion;
	}


	@Override
	public final Property addEntity(Property newChild) throws IOException, DataException, EntityException, MimeDirException, MimeDirFormatException,
		ProtocolException
	{
		if (newChild instanceof OrganizerProperty)
		{
			Task taskEntry = new Task(newChild, store);
			children.add(taskEntry);
			return taskEntry;
		}
		// An entry that is not an OrganizerProperty is ignored and nothing is added.
		return null;
	}


	@Override
	public final String getRawValue()
	{
		return syncId;
	}


	@Override
	public final Property findEntity(Property toFind)
	{
		for (Object child : children)
		{
			Property asProperty = (Property) child;
			if (asProperty.isCompatibleWith(toFind))
			{
				return asProperty;
			}
		}
		return null;
	}


	@Override
	public final int getLength()
	{
		// This returns the state code, not a count of children.
		return state;
	}


	@Override
	public final void removeEntity(Property entry)
	{
		// Unknown entries are ignored. A known entry stays in the list and is only marked.
		if (children.contains(entry))
		{
			((Task) entry).markForDeletion();
		}
	}


	@Override
	public final String getSyncKey()
	{
		return syncId;
	}


	@Override
	public final Set getCategories()
	{
		// The set is a copy, so changing it does not change children.
		return new HashSet(this.children);
	}
}
