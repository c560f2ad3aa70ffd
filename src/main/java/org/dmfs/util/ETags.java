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
	 * Normalizes an ETag to its quoted form, the form servers send in ETag headers and getetag properties, so an ETag some server sends without quotes
	 * compares equal to the ETags of an upload.
	 * 
	 * @param etag
	 *            The ETag or <code>null</code>.
	 * @return The quoted ETag or <code>null</code>.
	 */
	public static String normalize(String etag)
	{
		if (etag == null)
		{
			return null;
		}
		String trimmed = etag.trim();
		return trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ? trimmed : "\"" + Strings.unquote(trimmed) + "\"";
	}
}
