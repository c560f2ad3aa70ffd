package org.dmfs.oauth2;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Helps to parse an URI Fragment into a map of key-value pairs.
 * 
 */
public final class FragmentParameters
{
	private final Map<String, String> params = new HashMap<String, String>();

	public FragmentParameters(String s)
	{
		if (s == null)
		{
			// for a null string, just use the empty map
			return;
		}

		// Example: "a=1&b=x=y&c" gives a="1", b="x=y", c=null, since only the first '=' splits.
		// URLDecoder also turns '+' into a space. An encoding failure skips only that pair.
		for (String kvp : s.split("&"))
		{
			try
			{
				int equalsIndex = kvp.indexOf("=");
				if (equalsIndex >= 0)
				{
					String k = URLDecoder.decode(kvp.substring(0, equalsIndex), "UTF-8");
					String v = URLDecoder.decode(kvp.substring(equalsIndex + 1), "UTF-8");
					params.put(k, v);
				}
				else
				{
					params.put(URLDecoder.decode(kvp, "UTF-8"), null);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	public FragmentParameters(URI uri)
	{
		this(uri.getRawFragment());
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}
}
