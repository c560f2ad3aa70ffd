package org.dmfs.http2;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;


/**
 * Converts between HTTP status codes and status lines such as <code>HTTP/1.1 207 Multi-Status</code>, as WebDAV writes them
 * in <code>DAV:status</code> elements.
 */
public final class HttpStatus
{
	private HttpStatus()
	{
	}


	/**
	 * Returns the status code of a status line, or <code>null</code> if the line has none.
	 */
	public static Integer parseStatusLine(String statusLine)
	{
		String[] parts = statusLine.trim().split("\\s+", 3);
		// the code follows the protocol version
		String code = parts.length > 1 && parts[0].startsWith("HTTP/") ? parts[1] : parts[0];
		if (code.length() != 3)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(code);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	/**
	 * Returns the HTTP/1.1 status line of the given code with the standard reason phrase.
	 */
	public static String toStatusLine(int statusCode)
	{
		String reason = statusCode >= 100 && statusCode < 600 ? EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH) : null;
		return reason == null ? "HTTP/1.1 " + statusCode : "HTTP/1.1 " + statusCode + " " + reason;
	}
}
