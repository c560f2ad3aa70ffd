/*
 * Adapts a CalDavClient into an EntitySource by caching calendar entities in a map keyed by UID.
 * getEntities fills the cache from the client's missing, deleted and changed UID lists, each list
 * passing its own constant to CalendarEntity, while findEntity and addEntity add single entries.
 * preload asks the client to multiget the given non-empty UIDs beforehand, and commit hands every
 * cached entity to a sink.
 */
package org.dmfs.data;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CalDavClient;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirSyntaxException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.parser.ParserException;
import org.dmfs.sync.EntityException;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.CategoriesProperty;

public final class VCalendarSource implements EntitySource
{
	private final CalDavClient source;
	/**
	 * A later put for the same UID replaces the earlier entity, so each UID holds at most one
	 * entry.
	 */
	private Map<String, Property> entities = new HashMap<String, Property>();
	/**
	 * Set by removeEntity and cleared by commit.
	 */
	private boolean dirty = false;


	public VCalendarSource(CalDavClient calClient)
	{
		source = calClient;
	}

	@Override
	public String getValue()
	{
		return null;
	}

	@Override
	public void updateSync(String key, String value)
	{
	}

	@Override
	public void preload(List<Property> entities)
	{
		List<String> uids = new ArrayList<String>();
		for (Property ent : entities)
		{
			String val = ent.getRawValue();
			// TextUtils.isEmpty is true for null too, so blank UIDs never reach multiget.
			if (!TextUtils.isEmpty(val))
			{
				uids.add(val);
			}
		}
		Log2.verbose("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + uids.size() + " entities");
		if (uids.size() > 0)
		{
			source.multiget(uids);
		}
	}

	@Override
	public boolean commit(EntitySink sink) throws IOException, InstantiationException, MimeDirException, MimeDirFormatException, MimeDirValueException
	{
		boolean toUpload = false;
		for (Property ent : entities.values())
		{
			// The non-short-circuit |= runs every entity's commit even after one returns true; the
			// result is true if any did.
			toUpload |= ((CalendarEntity) ent).commit(sink);
		}
		dirty = false;
		return toUpload;
	}

	@Override
	public boolean matchesMask(int flags)
	{
		// true if flags contains no bits outside the mask allowed for the current sync mode
		if (source.isFullSync())
		{
			// Allowed only if every set bit lies inside the mask: flags 0x10 gives 0x10 and
			// passes, 0x01 gives 0 and fails, and 0 always passes.
			return (flags & 0x12) == flags;
		}
		else if (source.isIncrementalSync())
		{
			return (flags & 0x21) == flags;
		}
		else
		{
			return (flags & 0x11) == flags;
		}
	}

	@Override
	public Property[] getEntities()
	{
		// Changed UIDs are stored last, so a UID in both the missing and changed lists ends up
		// with the changed entity.
		for (Iterator<String> it = source.iterateMissing(); it.hasNext();)
		{
			String uid = it.next();
			entities.put(uid, new CalendarEntity(source, uid, source.getEtagFor(uid), 3));
		}

		for (Iterator<String> it = source.iterateDeleted(); it.hasNext();)
		{
			String uid = it.next();
			entities.put(uid, new CalendarEntity(source, uid, source.getEtagFor(uid), 5));
		}

		for (Iterator<String> it = source.iterateChanged(); it.hasNext();)
		{
			String uid = it.next();
			entities.put(uid, new CalendarEntity(source, uid, source.getEtagFor(uid), 4));
		}

		// Returns everything cached, including entries added earlier by findEntity or addEntity.
		return entities.values().toArray(new Property[] {});
	}

	@Override
	public Property addEntity(Property entity) throws IOException, InstantiationException, DataException, EntityException, MimeDirException,
		MimeDirFormatException, MimeDirSyntaxException, ParserException
	{
		CalendarEntity ce = null;
		// Any other property type is ignored and null is returned.
		if (CategoriesProperty.class.isInstance(entity))
		{
			ce = new CalendarEntity(entity, source);
			String uid = ce.getRawValue();
			if (uid == null)
			{
				// With no raw value, the property's string form becomes the map key.
				uid = entity.toString();
			}
			entities.put(uid, ce);
		}
		return ce;
	}

	@Override
	public Property findEntity(Property datum)
	{
		String uid = datum.getRawValue();
		Property cal = entities.get(uid);
		if (cal == null)
		{
			// A miss with an empty or null UID returns null and caches nothing.
			if (!TextUtils.isEmpty(uid))
			{
				cal = new CalendarEntity(source, uid, "", source.isFullSync() ? 1 : 4);
				entities.put(uid, cal);
			}
		}
		return cal;
	}

	@Override
	public void removeEntity(Property entity)
	{
		// A null entity is ignored.
		if (entity != null)
		{
			((CalendarEntity) entity).remove();
			dirty = true;
		}
	}

	@Override
	public String getSyncKey()
	{
		return "org.dmfs.vcalendaradapter.VCalendarSource";
	}
}
