/*
 * Loads the tasks of one list from TaskEventWriter into TaskContainers keyed by sync id and offers
 * them to a sync as an entity source. load() runs once, on the first getEntities or findEntity
 * call, and queryTasks sorts master tasks before instances. commit hands each container to the
 * sink, then applies the writer's queued batch. Editors and lookups by id or sync id go straight
 * to the writer.
 */
package org.dmfs.tasks;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.properties.Property;
import org.dmfs.properties.typed.CategoriesProperty;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;

/**
 * The tasks of one task list as an {@link EntitySource} of {@link TaskContainer}s, one for each task with all its instances.
 */
public final class TaskEntitySource implements EntitySource, EntityStore
{
	private final TaskEventWriter writer;
	private final long listId;
	private final Map<String, TaskContainer> containers = new LinkedHashMap<String, TaskContainer>();
	private boolean loaded = false;


	public TaskEntitySource(TaskEventWriter writer, long listId)
	{
		this.writer = writer;
		this.listId = listId;
	}


	private void load()
	{
		if (loaded)
		{
			return;
		}
		// Set before querying, so a null cursor is not queried again on later calls.
		loaded = true;
		Cursor cursor = writer.queryTasks(listId);
		if (cursor == null)
		{
			return;
		}
		try
		{
			int idIndex = cursor.getColumnIndex("_id");
			int syncIdIndex = cursor.getColumnIndex("_sync_id");
			int originalIndex = cursor.getColumnIndex("original_instance_sync_id");
			while (cursor.moveToNext())
			{
				String key = cursor.getString(syncIdIndex);
				if (TextUtils.isEmpty(key))
				{
					// Instance rows have no sync id of their own, so they fall back to their
					// master's sync id and share its key.
					key = cursor.getString(originalIndex);
				}
				if (TextUtils.isEmpty(key))
				{
					// a new task, it has no sync id yet
					key = "_id:" + cursor.getLong(idIndex);
				}
				// Only the first row per key makes a container; with the master sorted first,
				// later instance rows with that key are skipped.
				if (!containers.containsKey(key))
				{
					containers.put(key, new TaskContainer(cursor, this));
				}
			}
		}
		finally
		{
			cursor.close();
		}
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
	public void preload(List<Property> batch)
	{
	}


	@Override
	public boolean commit(EntitySink sink) throws IOException
	{
		boolean result = false;
		for (TaskContainer container : containers.values())
		{
			// The non-short-circuit |= lets every container commit even after one has returned
			// true.
			result |= container.commit(sink);
		}
		// Runs after all containers. commit does not call load(), so before any getEntities or
		// findEntity call it covers only containers added through addEntity.
		writer.commit();
		return result;
	}


	@Override
	public boolean matchesMask(int flags)
	{
		return (flags & 0x43) == flags;
	}


	@Override
	public Property[] getEntities()
	{
		load();
		return containers.values().toArray(new Property[containers.size()]);
	}


	@Override
	public Property addEntity(Property entity) throws Exception
	{
		if (!(entity instanceof CategoriesProperty))
		{
			return null;
		}
		TaskContainer container = new TaskContainer(entity, this);
		// Keyed by the raw value, or by toString() when that is null.
		containers.put(entity.getRawValue() == null ? entity.toString() : entity.getRawValue(), container);
		return container;
	}


	@Override
	public Property findEntity(Property entity)
	{
		load();
		// A null raw value gives null without a map lookup.
		return entity.getRawValue() == null ? null : containers.get(entity.getRawValue());
	}


	@Override
	public void removeEntity(Property entity)
	{
		// Entities this source doesn't hold are ignored.
		if (containers.containsValue(entity))
		{
			((TaskContainer) entity).remove();
		}
	}


	@Override
	public String getSyncKey()
	{
		return "org.dmfs.tasks.TaskEntitySource";
	}


	@Override
	public TaskEditor getEntity(long id)
	{
		return new TaskEditor(writer.accountName, writer.accountType, id, listId, writer.batch);
	}


	@Override
	public TaskEditor getEntity(String syncId)
	{
		return new TaskEditor(writer.accountName, writer.accountType, syncId, listId, writer.batch);
	}


	@Override
	public boolean containsSyncId(long listId, String syncId)
	{
		return writer.hasChangedInstances(listId, syncId);
	}


	@Override
	public boolean loadById(long id, EntityCursorListener listener)
	{
		return writer.loadById(id, listener);
	}


	@Override
	public boolean loadBySyncId(String syncId, EntityCursorListener listener)
	{
		return writer.loadBySyncId(syncId, listener);
	}
}
