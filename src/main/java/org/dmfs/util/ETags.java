package org.dmfs.util;

/**
 * ETag helpers.
 */
public final class ETags
{
	private ETags()
	{
	}


	/**
	 * Normalizes an ETag by stripping the surrounding quotes, so ETags of headers and of getetag properties compare equal.
	 * 
	 * @param etag
	 *            The ETag or <code>null</code>.
	 * @return The ETag without quotes or <code>null</code>.
	 */
	public static String normalize(String etag)
	{
		return etag == null ? null : Strings.unquote(etag.trim());
	}
}
