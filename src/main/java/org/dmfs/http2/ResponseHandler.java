package org.dmfs.http2;

import java.io.IOException;

import org.dmfs.http.error.RequestException;
import org.dmfs.http.error.TransportException;

/**
 * Handles the response to a specific {@link Response}.
 * 
 */
public interface ResponseHandler
{
	/**
	 * The result is untyped, so callers cast to what the handler produces.
	 */
	public Object handle(Response response) throws IOException, RequestException, TransportException;
}
