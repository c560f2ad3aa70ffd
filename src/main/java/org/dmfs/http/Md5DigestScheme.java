package org.dmfs.http;

import org.apache.http.impl.auth.DigestScheme;

/**
 * Exactly the same as {@link org.apache.http.impl.auth.DigestScheme} except for the algorithm parameter, which is always returned as uppercase "MD5" if it
 * matches "MD5" ignoring case.
 * 
 */
public final class Md5DigestScheme extends DigestScheme
{
	@Override
	public final String getParameter(String name)
	{
		String value = super.getParameter(name);

		// Only the algorithm parameter is changed: any casing of MD5 becomes "MD5", and every
		// other name or value passes through unchanged.
		if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(value))
		{
			return "MD5";
		}
		return value;
	}
}
