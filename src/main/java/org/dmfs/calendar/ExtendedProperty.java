/*
 * Base for attachment-like event properties stored as extended-property rows whose value is a JSON
 * object of text fields. An instance comes from one of three places: a row through fromCursor,
 * which picks the subclass by the row's name column; another property of the same type; or a
 * subclass filling properties directly. The "_s" field is the raw value used for matching. persist
 * turns the dirty, modified and rowId state into a delete, insert or update on an EventOperations
 * batch.
 */
package org.dmfs.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.log.Log2;
import org.dmfs.properties.Property;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for extended user properties (e.g. attachments).
 */
public abstract class ExtendedProperty implements Property
{

	/**
	 * -1 means not stored yet, -2 means an insert has been queued, and values from 0 up are row
	 * ids read from a cursor.
	 */
	protected long rowId = -1;
	protected boolean dirty = false;
	protected boolean modified = false;

	protected Map properties;
	/**
	 * Returned by getLength. It is 5 by default, 6 when copied from another property, and 1, 2 or
	 * 3 when read from a row.
	 */
	private int flags = 5;


	protected ExtendedProperty()
	{
		properties = new HashMap(8);
		flags = 5;
	}


	protected ExtendedProperty(Cursor cursor)
	{
		/* extract the rowId of the entry */
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));

		if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex("name")), getTypeName()))
		{
			throw new IllegalArgumentException("invalid property type "
				+ cursor.getString(cursor.getColumnIndex("name")) + " for " + getClass().getCanonicalName());
		}

		try
		{
			properties = PropertyJson.toMap(new JSONObject(cursor.getString(cursor.getColumnIndex("value"))));
			// With "_s" and "_m" both present this gives 3, with only "_s" it gives 1, and without
			// "_s" it gives 2. "_m" is then dropped, so it never takes part in equality checks.
			flags = properties.containsKey("_s") ? properties.containsKey("_m") ? 3 : 1 : 2;
			properties.remove("_m");
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("invalid extended property " + cursor.getString(cursor.getColumnIndex("name")), e);
		}
	}


	/**
	 * Populate this property from another property of the same type.
	 * 
	 * @param entity
	 *            the property to build from.
	 * @throws IllegalArgumentException
	 *             if <code>entity</code> is not of the correct type.
	 */
	public ExtendedProperty(Property entity)
	{
		if (!isSameType(entity))
		{
			throw new IllegalArgumentException("invalid entity type " + entity);
		}
		parseFrom(entity);
		flags = 6;
	}


	public final static ExtendedProperty fromCursor(Cursor cursor)
	{
		String name = cursor.getString(cursor.getColumnIndex("name"));
		if (ManagedAttachment.PROPERTY_NAME.equals(name))
		{
			return new ManagedAttachment(cursor);
		}
		else if (InlineAttachment.PROPERTY_NAME.equals(name))
		{
			return new InlineAttachment(cursor);
		}
		else if (LinkedAttachment.PROPERTY_NAME.equals(name))
		{
			return new LinkedAttachment(cursor);
		}
		// Any name other than the three attachment types gives null, so callers must skip such
		// rows.
		return null;
	}


	private boolean isSameType(Property entity)
	{
		return entity instanceof ExtendedProperty && TextUtils.equals(getTypeName(), ((ExtendedProperty) entity).getTypeName());
	}


	public abstract String getTypeName();


	@Override
	public final boolean isEqualTo(Property entity)
	{
		// Equality needs the same type name, the same "_s" value and identical field maps.
		return isCompatibleWith(entity) && properties.equals(((ExtendedProperty) entity).properties);
	}


	@Override
	public final boolean isCompatibleWith(Property entity)
	{
		return isSameType(entity) && TextUtils.equals(getRawValue(), entity.getRawValue());
	}


	@Override
	public final String getName()
	{
		return null;
	}


	@Override
	public final String getValue()
	{
		return null;
	}


	public final void markDirty()
	{
		dirty = true;
	}


	@Override
	public final boolean isValid()
	{
		return false;
	}


	@Override
	public final void parseFrom(Property entity)
	{
		if (isSameType(entity))
		{
			// ensure we actually have a copy
			properties = new HashMap(((ExtendedProperty) entity).properties);
		}
	}


	@Override
	public final boolean supports(int fieldId)
	{
		return false;
	}


	@Override
	public final int getLength()
	{
		return flags;
	}


	@Override
	public final String getRawValue()
	{
		return (String) properties.get("_s");
	}


	/**
	 * Persist the property operations.
	 */
	public final void persist(EventOperations operations)
	{
		// Branch order matters. A dirty stored row is deleted even if it was also modified. An
		// unstored one (-1) is inserted even if dirty. A queued one (-2) matches no branch, so
		// repeated calls before commit add nothing.
		if (dirty && rowId >= 0)
		{
			Log2.verbose("ExtendedAttribute", "removing ext attr " + getTypeName());
			operations.deleteExtendedProperty(rowId);
			dirty = false;
			modified = false;
		}
		else if (rowId == -1)
		{
			Log2.verbose("ExtendedAttribute", "storing ext attr " + getTypeName());
			operations.addExtendedProperty(getTypeName(), new JSONObject(properties).toString());
			// this prevents us from inserting the new item again in case this structure is updated before commit
			rowId = -2;
		}
		else if (modified && rowId >= 0)
		{
			Log2.verbose("ExtendedAttribute", "updating ext attr " + getTypeName());
			// "_m" is stripped first, so the stored JSON never carries it.
			properties.remove("_m");
			operations.updateExtendedProperty(rowId, getTypeName(), new JSONObject(properties).toString());
			modified = false;
		}
	}
}
