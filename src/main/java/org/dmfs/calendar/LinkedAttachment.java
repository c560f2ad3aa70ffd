/*
 * An attachment that refers to its content by URL. It is built from an ATTACH entry that has
 * neither a MANAGED-ID nor VALUE=BINARY. The URL serves both as the "_s" match key and as the url
 * field, while the size is stored as "0". Rows and same-type properties are handled by the base
 * class.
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
 * LinkedAttachment implementation of ExtendedProperty
 */
public final class LinkedAttachment extends ExtendedProperty implements AttachmentInfo
{
	final static String PROPERTY_NAME = "LinkedAttachment";


	protected LinkedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public LinkedAttachment(Property entity)
	{
		super(entity);
	}


	/**
	 * create a linked attachment from an ics attachment
	 * 
	 * @param entry
	 */
	public LinkedAttachment(MimeDirEntity entry)
	{
		try
		{
			// the format exception is not thrown by the calls below
			if (false)
			{
				throw (MimeDirFormatException) null;
			}
			// Accepts exactly those ATTACH entries without a MANAGED-ID that InlineAttachment
			// turns down for lacking VALUE=BINARY.
			if (!"ATTACH".equalsIgnoreCase(entry.getName()) || ((TextEntity) entry).getParameter("MANAGED-ID") != null
				|| "BINARY".equalsIgnoreCase(((TextEntity) entry).getParameter("VALUE")))
			{
				throw new IllegalArgumentException("not a linked attachment");
			}

			String url = ((TextEntity) entry).getValue();
			// URLs longer than 0x2000 (8192) characters are refused, and the message shows only
			// the first 32, which always exist past that limit. A null value passes this check and
			// is stored as null.
			if (url != null && url.length() > 0x2000)
			{
				throw new IllegalArgumentException("URL '" + url.substring(0, 32) + "...' too long: " + url.length() + " Bytes");
			}

			properties.put("_s", url);
			properties.put("url", url);
			properties.put("size", "0");
			properties.put("filename", ((TextEntity) entry).getParameter("FILENAME"));
			properties.put("fmttype", ((TextEntity) entry).getParameter("FMTTYPE"));

		}
		catch (MimeDirFormatException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
		}
		catch (MimeDirValueException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
		}
		catch (UtilsException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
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
		// Returns the same text that serves as the raw value.
		return (String) properties.get("url");
	}
}
