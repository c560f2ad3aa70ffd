package org.dmfs.http.error;

/**
 * Generic exception for HTTP 4x status codes.
 * 
 */
public class ClientError extends HttpException
{
	public ClientError()
	{
		super(404);
	}


	/**
	 * Any status code is accepted. forStatus passes only 4xx codes other than 401 and 404.
	 */
	public ClientError(int statusCode, String message)
	{
		super(statusCode, message);
	}
}
