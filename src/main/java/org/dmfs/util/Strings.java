package org.dmfs.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;


/**
 * String helpers.
 */
public final class Strings
{
	private Strings()
	{
	}


	public static Set<String> asSet(String[] strings)
	{
		return new HashSet<String>(Arrays.asList(strings));
	}


	/**
	 * @return The first position at or after <code>from</code> of any of the given chars, -1 if there is none.
	 */
	public static int indexOfAny(String s, int from, String chars)
	{
		for (int i = Math.max(from, 0); i < s.length(); ++i)
		{
			if (chars.indexOf(s.charAt(i)) >= 0)
			{
				return i;
			}
		}
		return -1;
	}


	public static String join(String separator, Iterable<?> items)
	{
		StringBuilder result = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();)
		{
			result.append(it.next());
			if (it.hasNext())
			{
				result.append(separator);
			}
		}
		return result.toString();
	}


	/**
	 * @return The string without surrounding double quotes, if it has them.
	 */
	public static String unquote(String s)
	{
		return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}


	/**
	 * @return The string without any of the given chars.
	 */
	public static String removeAll(String s, String chars)
	{
		StringBuilder result = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ++i)
		{
			if (chars.indexOf(s.charAt(i)) < 0)
			{
				result.append(s.charAt(i));
			}
		}
		return result.toString();
	}
}
