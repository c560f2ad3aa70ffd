package org.dmfs.dav;

import org.apache.http.impl.auth.DigestScheme;

/**
 * DigestScheme which fixes broken digest scheme implementations which send the algorithm in lowercase letters when requesting Digest-MD5 authentication
 */
public final class Md5DigestScheme extends DigestScheme
{
	@Override
	public String getParameter(String name)
	{
		String parameter = super.getParameter(name);
		// Only the algorithm parameter is touched, and only when it reads MD5 in any case; for
		// example "md5" becomes "MD5". Other values pass through unchanged.
		if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(parameter))
		{
			return "MD5"; // always return MD5 in upper case, no matter what was transferred
		}
		return parameter;
	}
}
