package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.exceptions.MimeDirParseException;


/**
 * Reads the content lines of MIME directory data (RFC 5545 3.1, RFC 6350 3.2): unfolds lines that continue with a space or a tab,
 * accepts CRLF, bare LF and bare CR line breaks and splits each line into group, name, parameters and value. Components are built from
 * the lines by {@link EntityFactory#readEntity(MimeDirParser, int)}.
 */
public final class MimeDirParser
{
	/**
	 * One unfolded content line.
	 */
	static final class ContentLine
	{
		String group;
		String name;
		/**
		 * Parameter names and values, alternating.
		 */
		final List<String> parameters = new ArrayList<String>();
		String value;
	}

	private final String charset;

	private BufferedReader reader;

	/**
	 * The physical line read ahead to find continuation lines, or <code>null</code>.
	 */
	private String lookahead;

	private int lineNumber;

	/**
	 * The number of the first physical line of the content line being split.
	 */
	private int contentLineNumber;


	/**
	 * Creates a parser.
	 * 
	 * @param in
	 *            The input.
	 * @param charset
	 *            The name of the charset of the input, e.g. "UTF-8".
	 * @param flags
	 *            Parser flags; the parser reads leniently whatever they are.
	 * @throws UnsupportedEncodingException
	 *             if the charset is not supported.
	 */
	public MimeDirParser(InputStream in, String charset, int flags) throws UnsupportedEncodingException
	{
		this.charset = charset;
		setInput(in);
	}


	/**
	 * Starts reading another input with the same charset.
	 */
	public void setInput(InputStream in) throws UnsupportedEncodingException
	{
		reader = new BufferedReader(new InputStreamReader(in, charset));
		lookahead = null;
		lineNumber = 0;
	}


	/**
	 * Reads the next unfolded, non-empty content line.
	 * 
	 * @return The line or <code>null</code> at the end of the input.
	 * @throws MimeDirParseException
	 *             if the line is malformed.
	 */
	ContentLine readContentLine() throws IOException
	{
		String line;
		do
		{
			line = lookahead != null ? lookahead : nextPhysicalLine();
			lookahead = null;
			if (line == null)
			{
				return null;
			}
		}
		while (line.trim().length() == 0);
		contentLineNumber = lineNumber;

		StringBuilder unfolded = new StringBuilder(line);
		String next;
		while ((next = nextPhysicalLine()) != null && next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t'))
		{
			unfolded.append(next, 1, next.length());
		}
		lookahead = next;
		return split(unfolded.toString());
	}


	private String nextPhysicalLine() throws IOException
	{
		String line = reader.readLine();
		if (line != null)
		{
			lineNumber++;
			if (lineNumber == 1 && line.length() > 0 && line.charAt(0) == '\uFEFF')
			{
				line = line.substring(1);
			}
		}
		return line;
	}


	/**
	 * Splits a content line <code>[group.]name *(";" param "=" value *("," value)) ":" value</code>.
	 */
	private ContentLine split(String line)
	{
		ContentLine result = new ContentLine();
		int pos = 0;
		int length = line.length();
		while (pos < length && line.charAt(pos) != ';' && line.charAt(pos) != ':')
		{
			pos++;
		}
		String fullName = line.substring(0, pos);
		int dot = fullName.lastIndexOf('.');
		if (dot >= 0)
		{
			result.group = checkName(fullName.substring(0, dot), line);
			fullName = fullName.substring(dot + 1);
		}
		result.name = checkName(fullName, line).toUpperCase();

		while (pos < length && line.charAt(pos) == ';')
		{
			int start = ++pos;
			while (pos < length && "=;:".indexOf(line.charAt(pos)) < 0)
			{
				pos++;
			}
			String parameterName = checkName(line.substring(start, pos), line).toUpperCase();
			if (pos < length && line.charAt(pos) == '=')
			{
				do
				{
					pos++;
					if (pos < length && line.charAt(pos) == '"')
					{
						int end = line.indexOf('"', pos + 1);
						if (end < 0)
						{
							throw error("unterminated quoted parameter value", line);
						}
						addParameter(result, parameterName, line.substring(pos + 1, end));
						pos = end + 1;
					}
					else
					{
						start = pos;
						while (pos < length && ",;:".indexOf(line.charAt(pos)) < 0)
						{
							pos++;
						}
						addParameter(result, parameterName, line.substring(start, pos));
					}
				}
				while (pos < length && line.charAt(pos) == ',');
			}
			else
			{
				// vCard 2.1 names a type without "TYPE=", e.g. TEL;WORK;VOICE:
				addParameter(result, "TYPE", parameterName);
			}
		}
		if (pos >= length || line.charAt(pos) != ':')
		{
			throw error("missing ':'", line);
		}
		result.value = line.substring(pos + 1);
		return result;
	}


	/**
	 * Adds a parameter value, decoding the circumflex escapes of RFC 6868.
	 */
	private static void addParameter(ContentLine line, String name, String value)
	{
		if (value.indexOf('^') >= 0)
		{
			value = value.replace("^^", "\u0000").replace("^n", "\n").replace("^'", "\"").replace('\u0000', '^');
		}
		line.parameters.add(name);
		line.parameters.add(value);
	}


	/**
	 * Checks that a name or group consists of letters, digits, '-' and '_' only.
	 */
	private String checkName(String name, String line)
	{
		if (name.length() == 0)
		{
			throw error("missing name", line);
		}
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_'))
			{
				throw error("invalid character '" + c + "' in name", line);
			}
		}
		return name;
	}


	MimeDirParseException error(String message, String line)
	{
		return new MimeDirParseException(message + " in line " + contentLineNumber + ": " + (line.length() > 80 ? line.substring(0, 80) + "..." : line));
	}
}
