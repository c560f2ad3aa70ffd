package org.dmfs.dav.elements;

import org.dmfs.xml.builder.ObjectBuilder;


/**
 * The values of the WebDAV <code>Depth</code> header and element.
 */
public enum Depth
{
	zero("0"), one("1"), infinity("infinity");

	/**
	 * Reads and writes the <code>DAV:depth</code> element.
	 */
	public final static ObjectBuilder SERIALIZER = new DepthHandler();

	private final String mValue;


	private Depth(String value)
	{
		mValue = value;
	}


	/**
	 * Returns the depth of the given value, ignoring case and surrounding white space.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is no depth.
	 */
	public static Depth parse(String value)
	{
		String trimmed = value == null ? "" : value.trim();
		for (Depth depth : values())
		{
			if (depth.mValue.equalsIgnoreCase(trimmed))
			{
				return depth;
			}
		}
		throw new IllegalArgumentException("invalid depth " + value);
	}


	@Override
	public String toString()
	{
		return mValue;
	}
}
