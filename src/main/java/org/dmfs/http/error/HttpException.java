package org.dmfs.http.error;

/**
 * Generic exception to indicate an HTTP error. There are subclasses for some HTTP status codes.
 * 
 */
public class HttpException extends Exception
{
	private final int statusCode;


	/**
	 * Creates a new {@link HttpException} by explicitly specifying the status code.
	 * 
	 * @param statusCode
	 *            The status code of the error.
	 */
	public HttpException(int statusCode)
	{
		this.statusCode = statusCode;
	}


	/**
	 * Creates a new {@link HttpException} with a status code and a message.
	 * 
	 * @param statusCode
	 *            The status code of the error.
	 * @param message
	 *            A message in human readable form.
	 */
	public HttpException(int statusCode, String message)
	{
		super(message);
		this.statusCode = statusCode;
	}


	/**
	 * Returns a dedicated {@link HttpException} for an HTTP status code.
	 * 
	 * @param statusCode
	 *            The HTTP status code
	 * @param message
	 *            A message in human readable form.
	 * @return A subclass of {@link HttpException} for the given status code.
	 * @throws HttpException
	 *             allways.
	 */
	public final static HttpException forStatus(int statusCode, String message) throws HttpException
	{
		// Always throws; no value is ever returned. Example: 403 becomes ClientError, 503
		// ServerError, and 302 or 600 a plain HttpException.
		if (statusCode < 400)
		{
			throw new HttpException(statusCode, message);
		}
		else if (statusCode < 500)
		{
			// Only 404 and 401 have dedicated types. Other 4xx codes map to ClientError.
			switch (statusCode)
			{
				case 404:
					throw new NotFoundError(message);
				case 401:
					throw new UnauthorizedError(message);
				default:
					throw new ClientError(statusCode, message);
			}
		}
		else if (statusCode < 600)
		{
			throw new ServerError(statusCode, message);
		}
		else
		{
			throw new HttpException(statusCode, message);
		}
	}


	/**
	 * @return The HTTP status code of this error.
	 */
	public final int getStatusCode()
	{
		return this.statusCode;
	}

}
