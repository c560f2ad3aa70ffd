package org.dmfs.http2;

import java.util.Locale;

/**
 * Represents a parameter of a {@link ContentType}.
 * 
 * 
 */
public final class ContentTypeParameter
{
	public final String name, value;


	/**
	 * Creates a content-type parameter from a parameter string.
	 * 
	 * @param parameter
	 *            The parameter string.
	 * 
	 * @exception IllegalArgumentException
	 *                if the parameter string is invalid.
	 */
	public ContentTypeParameter(String parameter)
	{
		if (parameter == null)
		{
			throw new IllegalArgumentException("content-type parameters must not be null");
		}
		String s = parameter.trim();
		// Splits at the first '=', so a value may itself contain '='.
		int d = s.indexOf('=');
		if (d < 0)
		{
			throw new IllegalArgumentException("invalid parameter string (missing equals sign): '" + s + "'");
		}
		// Locale.ENGLISH keeps lower-casing independent of the default locale. The name isn't
		// trimmed before the '='.
		name = s.substring(0, d).toLowerCase(Locale.ENGLISH);
		String v = s.substring(d + 1).trim();
		// Strips one pair of enclosing quotes, so a quoted utf-8 gives utf-8. A lone quote
		// character is kept as the value.
		value = v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
	}


	/**
	 * Convenience constructor for a content-type parameter.
	 * 
	 * @param name
	 *            The parameter's name (case is ignored).
	 * @param value
	 *            The parameter's value.
	 */
	public ContentTypeParameter(String name, String value)
	{
		this.name = name.toLowerCase(Locale.ENGLISH);
		this.value = value;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		return name + "=\"" + value + "\"";
	}
}
