package org.dmfs.entitysync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.dmfs.data.DataException;
import org.dmfs.log.Log2;
import org.dmfs.properties.Property;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;


/**
 * Synchronizes the entities of a remote {@link EntitySource} (e.g. a CalDAV collection) with the entities of a local one (e.g. a calendar of the
 * calendar provider).
 * <p>
 * The state of an entity is returned by {@link Property#getLength()}: 1 unchanged, 2 new, 3 changed, 4 deleted, 5 present (compare the versions), 6
 * created by a sync. {@link Property#getRawValue()} is the sync id (e.g. the resource URL) and {@link Property#getValue()} the version (e.g. the ETag)
 * of an entity.
 * </p>
 */
public final class EntitySynchronizer
{
	private final static String TAG = "org.dmfs.entitysync.EntitySynchronizer";

	private final static int UNCHANGED = 1;
	private final static int NEW = 2;
	private final static int CHANGED = 3;
	private final static int DELETED = 4;

	private final EntitySource remote;
	private final EntitySource local;

	/**
	 * Don't change anything on the server.
	 */
	private final boolean readOnly;

	/**
	 * In a read only sync keep local changes instead of replacing them by the server's version.
	 */
	private final boolean keepLocalChanges;

	private final EntitySink sink;

	private int batchSize = 50;


	/**
	 * Create a synchronizer.
	 * 
	 * @param remote
	 *            The server side.
	 * @param local
	 *            The local side.
	 * @param readOnly
	 *            <code>true</code> to change nothing on the server.
	 * @param keepLocalChanges
	 *            <code>true</code> to keep local changes in a read only sync.
	 * @param sink
	 *            The {@link EntitySink} handed to {@link EntitySource#commit(EntitySink)}.
	 */
	public EntitySynchronizer(EntitySource remote, EntitySource local, boolean readOnly, boolean keepLocalChanges, EntitySink sink)
	{
		this.remote = remote;
		this.local = local;
		this.readOnly = readOnly;
		this.keepLocalChanges = keepLocalChanges;
		this.sink = sink;
	}


	/**
	 * Set the number of remote entities that are loaded in one go.
	 */
	public void setBatchSize(int batchSize)
	{
		this.batchSize = Math.max(1, batchSize);
	}


	/**
	 * Compare both sides and queue the changes. Nothing is written before {@link #commit()}.
	 * 
	 * @param strategy
	 *            The {@link SyncStrategy} that decides conflicts.
	 * @param max
	 *            The maximum number of entities to change in this run.
	 * @return <code>false</code> if changes are left for another run.
	 */
	public boolean sync(SyncStrategy strategy, int max) throws IOException, InstantiationException, DataException
	{
		try
		{
			return syncAll(strategy, max);
		}
		catch (IOException | InstantiationException | DataException | RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EntitySyncException("sync failed", e);
		}
	}


	/**
	 * Write all changes, the remote ones first, since uploads tell the local entities their new sync ids and versions.
	 */
	public void commit() throws IOException, InstantiationException
	{
		remote.commit(sink);
		local.commit(sink);
	}


	private boolean syncAll(SyncStrategy strategy, int max) throws Exception
	{
		Property[] remoteEntities = remote.getEntities();
		Property[] localEntities = local.getEntities();
		Set<Property> handled = Collections.newSetFromMap(new IdentityHashMap<Property, Boolean>());
		int changes = 0;

		for (int start = 0; start < remoteEntities.length; start += batchSize)
		{
			int end = Math.min(remoteEntities.length, start + batchSize);
			Property[] twins = new Property[end - start];
			List<Property> download = new ArrayList<Property>();
			for (int i = start; i < end; ++i)
			{
				Property remoteEntity = remoteEntities[i];
				Property localEntity = local.findEntity(remoteEntity);
				twins[i - start] = localEntity;
				if (localEntity != null)
				{
					handled.add(localEntity);
				}
				if (remoteEntity.getLength() != DELETED && (localEntity == null || remoteChanged(remoteEntity, localEntity)))
				{
					download.add(remoteEntity);
				}
			}
			if (!download.isEmpty())
			{
				remote.preload(download);
			}
			for (int i = start; i < end; ++i)
			{
				if (changes >= max)
				{
					return false;
				}
				if (syncPair(strategy, remoteEntities[i], twins[i - start]))
				{
					++changes;
				}
			}
		}

		for (Property localEntity : localEntities)
		{
			if (handled.contains(localEntity))
			{
				continue;
			}
			if (changes >= max)
			{
				return false;
			}
			if (syncLocal(strategy, localEntity))
			{
				++changes;
			}
		}
		Log2.verbose(TAG, "sync done, " + changes + " changes");
		return true;
	}


	/**
	 * Sync a local entity that the server did not report.
	 */
	private boolean syncLocal(SyncStrategy strategy, Property localEntity) throws Exception
	{
		int localState = localEntity.getLength();
		if (localState == NEW)
		{
			if (readOnly)
			{
				return false;
			}
			remote.addEntity(localEntity);
			return true;
		}
		if (localState != UNCHANGED && localState != CHANGED && localState != DELETED)
		{
			return false;
		}
		Property remoteEntity = remote.findEntity(localEntity);
		if (remoteEntity == null)
		{
			return false;
		}
		return syncPair(strategy, remoteEntity, localEntity);
	}


	/**
	 * Sync a remote entity with its local twin, which may be <code>null</code>.
	 * 
	 * @return <code>true</code> if anything has been changed.
	 */
	private boolean syncPair(SyncStrategy strategy, Property remoteEntity, Property localEntity) throws Exception
	{
		int remoteState = remoteEntity.getLength();
		if (localEntity == null)
		{
			if (remoteState == DELETED)
			{
				return false;
			}
			local.addEntity(remoteEntity);
			return true;
		}

		int localState = localEntity.getLength();
		boolean localChanged = localState == CHANGED || localState == DELETED;

		if (remoteState == DELETED)
		{
			if (localState == DELETED)
			{
				local.removeEntity(localEntity);
				return true;
			}
			if (localChanged && !readOnly && !strategy.serverWins())
			{
				// the client wins, store the local version again
				remoteEntity.parseFrom(localEntity);
				return true;
			}
			if (localChanged && readOnly && keepLocalChanges)
			{
				return false;
			}
			local.removeEntity(localEntity);
			return true;
		}

		boolean remoteChanged = remoteChanged(remoteEntity, localEntity);
		if (!localChanged)
		{
			if (!remoteChanged)
			{
				return false;
			}
			load(localEntity);
			localEntity.parseFrom(remoteEntity);
			return true;
		}

		if (readOnly && keepLocalChanges)
		{
			return false;
		}

		if (readOnly || remoteChanged && strategy.serverWins())
		{
			// the server's version wins
			if (localState == DELETED)
			{
				// drop the deleted local entity, a later full sync fetches it again
				local.removeEntity(localEntity);
			}
			else
			{
				load(localEntity);
				localEntity.parseFrom(remoteEntity);
			}
			return true;
		}

		// upload the local change
		if (localState == DELETED)
		{
			remote.removeEntity(remoteEntity);
			local.removeEntity(localEntity);
		}
		else
		{
			remoteEntity.parseFrom(localEntity);
		}
		return true;
	}


	/**
	 * Load the children of a local entity before it takes the server's version: an unchanged one may defer loading them (e.g. TaskContainer), and
	 * parseFrom replaces only the children already loaded, so the old ones would stay beside the new ones.
	 */
	private static void load(Property localEntity) throws DataException
	{
		if (localEntity instanceof EntitySource)
		{
			((EntitySource) localEntity).getEntities();
		}
	}


	/**
	 * Returns whether the server reported a version of the entity that differs from the local one.
	 */
	private static boolean remoteChanged(Property remoteEntity, Property localEntity)
	{
		if (remoteEntity.getLength() == UNCHANGED)
		{
			return false;
		}
		String remoteVersion = remoteEntity.getValue();
		String localVersion = localEntity.getValue();
		return remoteVersion == null ? localVersion != null : !remoteVersion.equals(localVersion);
	}
}
