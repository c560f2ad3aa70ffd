/*
 * An attachment identified by the MANAGED-ID parameter on an ATTACH entry, and that id becomes the
 * "_s" match key. The entry's value is kept as the url, and the SIZE, FILENAME and FMTTYPE
 * parameters are kept as text fields. Rows and same-type properties are handled by the base class.
 */
package org.dmfs.calendar;

import android.database.Cursor;

import org.dmfs.util.UtilsException;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.properties.Property;

/**
 * ManagedAttachment implementation of ExtendedProperty
 */
public final class ManagedAttachment extends ExtendedProperty implements AttachmentInfo
{
	final static String PROPERTY_NAME = "ManagedAttachment";


	public ManagedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public ManagedAttachment(Property entity)
	{
		super(entity);
	}


	/**
	 * create a managed attachment from an ics attachment
	 * 
	 * @param entry
	 */
	public ManagedAttachment(MimeDirEntity entry)
	{
		try
		{
			// the format exception is not thrown by the calls below
			if (false)
			{
				throw (MimeDirFormatException) null;
			}
			// Any ATTACH with a MANAGED-ID lands here whatever its VALUE, since the other two
			// attachment types reject such entries.
			if (!"ATTACH".equalsIgnoreCase(entry.getName()) || ((TextEntity) entry).getParameter("MANAGED-ID") == null)
			{
				throw new IllegalArgumentException("not a managed attachment");
			}

			properties.put("_s", ((TextEntity) entry).getParameter("MANAGED-ID"));
			properties.put("url", ((TextEntity) entry).getValue());
			// SIZE is kept as the parameter text and is parsed only when getSize is called.
			properties.put("size", ((TextEntity) entry).getParameter("SIZE"));
			properties.put("filename", ((TextEntity) entry).getParameter("FILENAME"));
			properties.put("fmttype", ((TextEntity) entry).getParameter("FMTTYPE"));

		}
		catch (MimeDirFormatException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
		catch (MimeDirValueException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
		catch (UtilsException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
	}


	@Override
	public String getTypeName()
	{
		return PROPERTY_NAME;
	}


	@Override
	public long getSize()
	{
		// Parses the stored size text again on every call.
		return Long.parseLong((String) properties.get("size"));
	}


	@Override
	public String getFileName()
	{
		return (String) properties.get("filename");
	}


	@Override
	public String getUrl()
	{
		return (String) properties.get("url");
	}

}
