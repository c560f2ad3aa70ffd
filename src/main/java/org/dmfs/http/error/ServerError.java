/*
 * Carries a 5xx status code and message from HttpException.forStatus.
 */
package org.dmfs.http.error;

/**
 * Generic 5xx error.
 * 
 */
public final class ServerError extends HttpException
{
	public ServerError(int statusCode, String message)
	{
		super(statusCode, message);
	}
}
