package org.dmfs.dav.sync;

import org.dmfs.xml.builder.ObjectBuilder;


/**
 * The values of the <code>DAV:sync-level</code> element (RFC 6578).
 */
public enum SyncLevel
{
	one("1"), infinite("infinite");

	/**
	 * Reads and writes the <code>DAV:sync-level</code> element.
	 */
	public final static ObjectBuilder converter = new SyncLevelConverter();

	private final String mValue;


	private SyncLevel(String value)
	{
		mValue = value;
	}


	/**
	 * @throws IllegalArgumentException
	 *             if the value is no sync level.
	 */
	public static SyncLevel fromValue(String value)
	{
		String trimmed = value == null ? "" : value.trim();
		for (SyncLevel level : values())
		{
			if (level.mValue.equals(trimmed))
			{
				return level;
			}
		}
		throw new IllegalArgumentException("invalid sync-level " + value);
	}


	@Override
	public String toString()
	{
		return mValue;
	}
}
