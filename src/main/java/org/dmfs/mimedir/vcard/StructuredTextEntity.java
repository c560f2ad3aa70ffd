package org.dmfs.mimedir.vcard;

import java.util.List;

import org.dmfs.mimedir.MimeDirProperty;


/**
 * A vCard property with a structured value of components separated by ';' (RFC 6350 3.3): N (family; given; additional; prefix; suffix),
 * ADR and ORG.
 */
public class StructuredTextEntity extends TextEntity
{
	/**
	 * Sets the value from a {@link String} array of unescaped components, else from one {@link String}.
	 */
	@Override
	public void setValue(Object value)
	{
		if (value instanceof String[])
		{
			String[] components = (String[]) value;
			StringBuilder raw = new StringBuilder(64);
			for (int i = 0; i < components.length; i++)
			{
				raw.append(i > 0 ? ";" : "").append(escape(components[i] == null ? "" : components[i]));
			}
			rawValue = raw.toString();
		}
		else
		{
			super.setValue(value);
		}
	}


	/**
	 * @return The unescaped components.
	 */
	public String[] getValues()
	{
		List<String> parts = MimeDirProperty.splitRaw(rawValue, ';');
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = unescape(parts.get(i));
		}
		return result;
	}


	/**
	 * @return The unescaped component at the index, or <code>null</code> if the value has fewer components.
	 */
	public String getValue(int index)
	{
		String[] values = getValues();
		return index < values.length ? values[index] : null;
	}


	/**
	 * @return <code>true</code> if all components are empty or white space.
	 */
	public boolean isEmpty()
	{
		for (String value : getValues())
		{
			if (value.trim().length() > 0)
			{
				return false;
			}
		}
		return true;
	}
}
