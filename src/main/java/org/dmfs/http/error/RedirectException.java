package org.dmfs.http.error;

import java.net.URI;

/**
 * Generic exception for HTTP 3.x status codes.
 * 
 */
public final class RedirectException extends HttpException
{
	private final URI fromUri;
	private final URI toUri;


	/**
	 * Creates a new instance of a {@link RedirectException};
	 * 
	 * @param statusCode
	 *            The status code.
	 * @param fromUri
	 *            The originating {@link URI}.
	 * @param toUri
	 *            The {@link URI} the request would be redirected to.
	 */
	public RedirectException(int statusCode, URI fromUri, URI toUri)
	{
		// Built without a message. Both URIs are stored as given, without null checks.
		super(statusCode);
		this.fromUri = fromUri;
		this.toUri = toUri;
	}
}
