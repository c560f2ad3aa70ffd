/*
 * An attachment whose content travels inside the calendar data as an ATTACH value with
 * VALUE=BINARY. The entity constructor keys it by the hex MD5 digest of that text, so identical
 * content gets the same "_s" value, and it also estimates the decoded size. Rows and same-type
 * properties go through the base class, and getUrl always returns null.
 */
package org.dmfs.calendar;

import android.database.Cursor;

import org.dmfs.util.UtilsException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.properties.Property;

/**
 * InlineAttachment implementation of ExtendedProperty
 */
public final class InlineAttachment extends ExtendedProperty implements AttachmentInfo
{
	final static String PROPERTY_NAME = "InlineAttachment";


	public InlineAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public InlineAttachment(Property entity)
	{
		super(entity);
	}


	/**
	 * create an inline attachment from an ics attachment
	 * 
	 * @param entry
	 */
	public InlineAttachment(MimeDirEntity entry)
	{
		try
		{
			// the format exception is not thrown by the calls below
			if (false)
			{
				throw (MimeDirFormatException) null;
			}
			// Rejects anything that is not an ATTACH, carries a MANAGED-ID, or lacks VALUE=BINARY;
			// LinkedAttachment and ManagedAttachment take those cases instead.
			if (!"ATTACH".equalsIgnoreCase(entry.getName()) || ((TextEntity) entry).getParameter("MANAGED-ID") != null
				|| !"BINARY".equalsIgnoreCase(((TextEntity) entry).getParameter("VALUE")))
			{
				throw new IllegalArgumentException("not an inline attachment");
			}

			String content = ((TextEntity) entry).getValue();

			// The digest covers the still-encoded text and becomes both the sync key and the
			// stored hash. The size stored next is the text length times three quarters, using
			// integer division, so 8 characters give 6 bytes and 10 also give 6.
			String hash = CertificateUtils.toHex("", CertificateUtils.digest("MD5", content.getBytes()));
			properties.put("_s", hash);
			properties.put("hash", hash);
			// round down to full bytes
			properties.put("size", Integer.toString(content.length() / 4 * 3));
			properties.put("filename", ((TextEntity) entry).getParameter("FILENAME"));
			properties.put("fmttype", ((TextEntity) entry).getParameter("FMTTYPE"));

		}
		catch (MimeDirFormatException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
		}
		catch (MimeDirValueException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
		}
		catch (UtilsException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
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
		// Parses the size saved as text, whether it was set here or read back from a row.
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
		// inline attachments don't have a url
		return null;
	}
}
