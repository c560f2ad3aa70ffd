package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;


/**
 * A node of a MIME directory (RFC 5545 iCalendar, RFC 6350 vCard): either a property (one content line, see {@link MimeDirProperty})
 * or a component (BEGIN ... END, see {@link MimeDirComponent}).
 */
public abstract class MimeDirEntity implements MimeDirContent
{
	/**
	 * The maximum length of a content line in octets, without the line break.
	 */
	private final static int MAX_LINE_OCTETS = 75;

	/**
	 * The name of the entity in upper case.
	 */
	protected String name;

	/**
	 * The group of the entity (vCard only), or <code>null</code>.
	 */
	protected String group;


	/**
	 * @return The upper case name of this entity.
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * @return The group of this entity or <code>null</code> if it has none.
	 */
	public String getGroup()
	{
		return group;
	}


	/**
	 * Appends the serialized entity (folded content lines, each ending with CRLF) to the given {@link StringBuilder}.
	 */
	protected abstract void serialize(StringBuilder out);


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(256);
		serialize(result);
		return result.toString();
	}


	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		out.write(toString().getBytes(StandardCharsets.UTF_8));
	}


	@Override
	public String getContentType()
	{
		return "text/directory; charset=utf-8";
	}


	/**
	 * Appends one content line, folded after at most 75 octets per line (RFC 5545 3.1, RFC 6350 3.2) without splitting a UTF-8 sequence,
	 * and terminated by CRLF.
	 * 
	 * @param out
	 *            The {@link StringBuilder} to append to.
	 * @param line
	 *            The unfolded content line.
	 */
	protected static void appendFolded(StringBuilder out, String line)
	{
		int octets = 0;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			int len;
			if (Character.isHighSurrogate(c) && i + 1 < line.length())
			{
				len = 4;
			}
			else
			{
				len = c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
			}
			if (octets + len > MAX_LINE_OCTETS)
			{
				out.append("\r\n ");
				// the leading space counts as one octet of the continuation line
				octets = 1;
			}
			out.append(c);
			if (len == 4)
			{
				out.append(line.charAt(++i));
			}
			octets += len;
		}
		out.append("\r\n");
	}
}
