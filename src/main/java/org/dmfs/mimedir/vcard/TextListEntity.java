package org.dmfs.mimedir.vcard;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.dmfs.mimedir.MimeDirProperty;


/**
 * A property with a list of TEXT values separated by ',': CATEGORIES and NICKNAME (RFC 6350 6.7.1, 6.2.3; RFC 5545 3.8.1.2).
 */
public class TextListEntity extends TextEntity
{
	/**
	 * Sets the values from a {@link Collection} or {@link String} array. {@link String}s are escaped; properties (e.g. other CATEGORIES)
	 * give their values, so several lists merge into one.
	 */
	@Override
	public void setValue(Object value)
	{
		if (value instanceof String[])
		{
			value = Arrays.asList((String[]) value);
		}
		if (value instanceof Collection)
		{
			StringBuilder raw = new StringBuilder(64);
			for (Object item : (Collection) value)
			{
				String part = item instanceof TextListEntity ? ((TextListEntity) item).rawValue : escape(String.valueOf(item));
				if (part.length() > 0)
				{
					raw.append(raw.length() > 0 ? "," : "").append(part);
				}
			}
			rawValue = raw.toString();
		}
		else
		{
			super.setValue(value);
		}
	}


	/**
	 * Splits this list into one property per value.
	 * 
	 * @param separator
	 *            The separator, ",".
	 * @return A property for each value, with the group, name and parameters of this one.
	 */
	public TextListEntity[] split(String separator)
	{
		List<String> parts = MimeDirProperty.splitRaw(rawValue, separator.charAt(0));
		TextListEntity[] result = new TextListEntity[parts.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = (TextListEntity) copyWithRawValue(parts.get(i));
		}
		return result;
	}


	/**
	 * @param separator
	 *            The separator, ",".
	 * @return The unescaped values.
	 */
	public String[] getValues(String separator)
	{
		List<String> parts = MimeDirProperty.splitRaw(rawValue, separator.charAt(0));
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = unescape(parts.get(i));
		}
		return result;
	}
}
