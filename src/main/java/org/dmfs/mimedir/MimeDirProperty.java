package org.dmfs.mimedir;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.mimedir.exceptions.InvalidValueException;


/**
 * A property: one content line <code>[group.]NAME *(;PARAM=value[,value]) : value</code>. The value is kept as found on the wire
 * (escaped), so a property that is not changed is written back exactly as it was read. Subclasses interpret the value.
 */
public abstract class MimeDirProperty extends MimeDirEntity
{
	/**
	 * The parameters, upper case names mapped to their unquoted values, in the order they were given.
	 */
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

	/**
	 * The value as on the wire (escaped, unfolded).
	 */
	protected String rawValue = "";


	/**
	 * Creates a new property of the given class.
	 * 
	 * @param propertyClass
	 *            The class of the property, a subclass of {@link MimeDirProperty} with a public no-argument constructor.
	 * @param group
	 *            The group or <code>null</code>.
	 * @param name
	 *            The name of the property.
	 * @return The new property with an empty value.
	 */
	public static MimeDirProperty create(Class<?> propertyClass, String group, String name)
	{
		try
		{
			MimeDirProperty result = (MimeDirProperty) propertyClass.newInstance();
			result.group = group == null || group.length() == 0 ? null : group;
			result.name = name.toUpperCase();
			return result;
		}
		catch (InstantiationException e)
		{
			throw new IllegalStateException("can not create " + propertyClass, e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("can not create " + propertyClass, e);
		}
	}


	/**
	 * Returns a new property of the same class, group, name and parameters with another value.
	 * 
	 * @param value
	 *            The value as on the wire (escaped).
	 */
	protected MimeDirProperty copyWithRawValue(String value)
	{
		MimeDirProperty result = create(getClass(), group, name);
		for (Map.Entry<String, List<String>> parameter : parameters.entrySet())
		{
			result.parameters.put(parameter.getKey(), new ArrayList<String>(parameter.getValue()));
		}
		result.rawValue = value;
		return result;
	}


	/**
	 * Returns the first value of a parameter.
	 * 
	 * @param name
	 *            The name of the parameter, case-insensitive.
	 * @return The unquoted value or <code>null</code> if the parameter is absent.
	 */
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name.toUpperCase());
		return values == null || values.isEmpty() ? null : values.get(0);
	}


	/**
	 * Sets a parameter to a single value, replacing all former values. A <code>null</code> value removes the parameter.
	 */
	public void setParameter(String name, String value)
	{
		if (value == null)
		{
			parameters.remove(name.toUpperCase());
			return;
		}
		List<String> values = new ArrayList<String>(1);
		values.add(value);
		parameters.put(name.toUpperCase(), values);
	}


	/**
	 * Adds a value to a parameter, keeping the values it has (e.g. TYPE=WORK,VOICE).
	 */
	void addParameterValue(String name, String value)
	{
		String key = name.toUpperCase();
		List<String> values = parameters.get(key);
		if (values == null)
		{
			values = new ArrayList<String>(2);
			parameters.put(key, values);
		}
		values.add(value);
	}


	/**
	 * Sets the value as it is written on the wire.
	 */
	void setRawValue(String value)
	{
		rawValue = value;
	}


	/**
	 * Sets the value of this property from an object. This stores a TEXT value escaped; subclasses with other value types override it.
	 * 
	 * @param value
	 *            The value, usually a {@link String}.
	 */
	public void setValue(Object value)
	{
		rawValue = escape(String.valueOf(value));
	}


	/**
	 * Returns the value: base64 data (ENCODING=B or BASE64, VALUE=BINARY) without white space, anything else as unescaped TEXT.
	 * 
	 * @throws InvalidValueException
	 *             if base64 data is not valid.
	 */
	public String getValue()
	{
		if (isBinary())
		{
			String data = rawValue.replaceAll("\\s", "");
			try
			{
				Base64.getDecoder().decode(data);
			}
			catch (IllegalArgumentException e)
			{
				throw new InvalidValueException("invalid base64 value in " + name, e);
			}
			return data;
		}
		return unescape(rawValue);
	}


	/**
	 * @return <code>true</code> if the value is base64 encoded binary data.
	 */
	protected boolean isBinary()
	{
		String encoding = getParameter("ENCODING");
		return "B".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding) || "BINARY".equalsIgnoreCase(getParameter("VALUE"));
	}


	@Override
	protected void serialize(StringBuilder out)
	{
		StringBuilder line = new StringBuilder(rawValue.length() + 32);
		if (group != null)
		{
			line.append(group).append('.');
		}
		line.append(name);
		for (Map.Entry<String, List<String>> parameter : parameters.entrySet())
		{
			line.append(';').append(parameter.getKey()).append('=');
			for (Iterator<String> values = parameter.getValue().iterator(); values.hasNext();)
			{
				appendParameterValue(line, values.next());
				if (values.hasNext())
				{
					line.append(',');
				}
			}
		}
		line.append(':');
		line.append(isBinary() ? rawValue.replaceAll("\\s", "") : rawValue);
		appendFolded(out, line.toString());
	}


	/**
	 * Appends a parameter value, quoted if it contains ':', ';' or ',' and with '^', line breaks and '"' encoded as in RFC 6868.
	 */
	private static void appendParameterValue(StringBuilder line, String value)
	{
		String encoded = value.replace("^", "^^").replace("\r\n", "^n").replace("\n", "^n").replace("\"", "^'");
		if (encoded.indexOf(':') >= 0 || encoded.indexOf(';') >= 0 || encoded.indexOf(',') >= 0)
		{
			line.append('"').append(encoded).append('"');
		}
		else
		{
			line.append(encoded);
		}
	}


	/**
	 * Escapes a TEXT value: backslash, semicolon, comma and line breaks (RFC 5545 3.3.11, RFC 6350 3.4).
	 */
	public static String escape(String text)
	{
		StringBuilder result = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\\':
				case ';':
				case ',':
					result.append('\\').append(c);
					break;
				case '\r':
					// CRLF becomes one line break
					if (i + 1 < text.length() && text.charAt(i + 1) == '\n')
					{
						break;
					}
					result.append("\\n");
					break;
				case '\n':
					result.append("\\n");
					break;
				default:
					result.append(c);
			}
		}
		return result.toString();
	}


	/**
	 * Unescapes a TEXT value: <code>\n</code> and <code>\N</code> become a line break, any other escaped character stands for itself.
	 */
	public static String unescape(String text)
	{
		if (text.indexOf('\\') < 0)
		{
			return text;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length())
			{
				char next = text.charAt(++i);
				result.append(next == 'n' || next == 'N' ? '\n' : next);
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}


	/**
	 * Splits an escaped value at each separator that is not escaped. The parts stay escaped.
	 */
	public static List<String> splitRaw(String raw, char separator)
	{
		List<String> result = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			if (c == '\\')
			{
				i++;
			}
			else if (c == separator)
			{
				result.add(raw.substring(start, i));
				start = i + 1;
			}
		}
		result.add(raw.substring(start));
		return result;
	}
}
