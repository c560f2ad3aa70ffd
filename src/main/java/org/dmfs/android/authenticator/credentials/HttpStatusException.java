/*
 * Checked exception carrying the HTTP status code that caused a failed request.
 */
package org.dmfs.android.authenticator.credentials;

public final class HttpStatusException extends Exception
{
	private final int statusCode;


	public HttpStatusException(String message, int statusCode)
	{
		super(message);
		this.statusCode = statusCode;
	}
}
